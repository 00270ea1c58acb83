// Stand-in for Brigadier's dispatcher (a small working replacement): holds the registered trees, runs a command
// line through them (literal words match by name, arguments parse by type) and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Only keeps the input and source; the tree is walked later in execute, whereas the real
     * dispatcher parses here.
     */
    public ParseResults<S> parse(String input, S source) {
        return new ParseResults<>(input, source);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = new StringReader(parse.input());
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(reader, arguments, parse.input().length());
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.input());
        }
        return node.getCommand().run(new CommandContext<>(arguments));
    }

    /** Matches the words of the input up to `end` against the tree, one node per word, and returns the last node. */
    private CommandNode<S> walk(StringReader reader, Map<String, Object> arguments, int end) throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (reader.getCursor() < end) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor());
                }
                reader.skip();
            }
            node = matchChild(node, reader, arguments);
        }
        return node;
    }

    private CommandNode<S> matchChild(CommandNode<S> parent, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Children are tried in insertion order and the first that fits wins; real Brigadier takes
        // a matching literal child ahead of any argument child.
        for (CommandNode<S> child : parent.getChildren()) {
            reader.setCursor(start);
            if (child.getType() == null) {
                String rest = reader.getRemaining();
                int space = rest.indexOf(' ');
                if ((space < 0 ? rest : rest.substring(0, space)).equals(child.getName())) {
                    reader.setCursor(start + child.getName().length());
                    return child;
                }
            } else {
                try {
                    Object value = child.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        arguments.put(child.getName(), value);
                        return child;
                    }
                } catch (CommandSyntaxException ignored) {
                    // Try the next child.
                }
            }
        }
        reader.setCursor(start);
        throw new CommandSyntaxException("Unknown or incomplete command at position " + start + ": " + reader.getRemaining());
    }
}
