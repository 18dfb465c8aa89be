// Stand-in for Controlify's Rule: a button guide entry (no button guide is shown here).
package dev.isxander.controlify.api.guide;

public final class Rule<T> {
	public static RuleBuilder builder() { return new RuleBuilder(); }
}
