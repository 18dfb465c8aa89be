// Stand-in for Minecraft's ProgressListener: reports progress of long tasks such as saving.
package net.minecraft.util;

import net.minecraft.network.chat.Component;

public interface ProgressListener {
    void progressStartNoAbort(Component header);
}
