// Stand-in for Minecraft's ProblemReporter: where problems met while reading or writing saved data would go.
package net.minecraft.util;

public interface ProblemReporter {
    /**
     * Methodless here, unlike Minecraft's.
     */
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
