// Stand-in for Brigadier's CommandDispatcher: the command tree, and running a command line on it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true);

    public CommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    /**
     * Walks the words of {@code input} down literal nodes the source may use, then runs the last one. A node the
     * source may not use is hidden, as if absent; a failure tells where in the line it happened.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        String line = input.trim();
        int cursor = 0;
        // Every word must match a literal child, with words split on runs of spaces; Brigadier's
        // dispatcher also parses argument nodes and follows redirects.
        for (String word : line.split(" +")) {
            cursor = line.indexOf(word, cursor);
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source))
                throw new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", line, cursor);
            node = child;
            cursor += word.length();
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, line, line.length());
        return node.getCommand().run(new CommandContext<>(source));
    }
}
