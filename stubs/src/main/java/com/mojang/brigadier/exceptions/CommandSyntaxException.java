// Stand-in for Brigadier's CommandSyntaxException: a command line that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    /** A failure at {@code cursor} in the command line {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are always off here; in Brigadier the ENABLE_COMMAND_STACK_TRACES flag
        // decides.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
