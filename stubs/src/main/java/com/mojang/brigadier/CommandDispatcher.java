// Stand-in of the host (Brigadier): holds the command tree, runs and completes input lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Keeps the builder and returns it, unlike Brigadier, which builds a LiteralCommandNode, adds
     * it to the root and returns that node.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Runs a whole command line as the given source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        int index = 0;
        while (index < words.length) {
            ArgumentBuilder<S, ?> child = match(node, words[index], source);
            if (child == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            int width = width(child, words, index);
            if (child.getType() != null) {
                arguments.put(child.getName(), child.getType().parse(join(words, index, index + width)));
            }
            index += width;
            node = child;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Lists the completions of the unfinished end of a command line. */
    public List<String> complete(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        ArgumentBuilder<S, ?> node = root;
        int index = 0;
        while (index < words.length - 1) {
            ArgumentBuilder<S, ?> child = match(node, words[index], source);
            if (child == null) {
                return List.of();
            }
            int width = width(child, words, index);
            if (index + width >= words.length) {
                break;
            }
            index += width;
            node = child;
        }
        String remaining = join(words, index, words.length);
        List<String> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() != null) {
                if (child.getSuggestionsProvider() != null) {
                    result.addAll(child.getSuggestionsProvider()
                        .getSuggestions(new CommandContext<>(source, Map.of()), new SuggestionsBuilder(remaining))
                        .join().getList());
                }
            } else if (child.getName().startsWith(remaining)) {
                result.add(child.getName());
            }
        }
        return result;
    }

    private ArgumentBuilder<S, ?> match(ArgumentBuilder<S, ?> node, String word, S source) {
        ArgumentBuilder<S, ?> argument = null;
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() == null && child.getName().equals(word)) {
                return child;
            }
            // Takes the first usable argument child without trying to parse the word, unlike
            // Brigadier, which tries each argument child and keeps those that parse.
            if (child.getType() != null && argument == null && !word.isEmpty()) {
                argument = child;
            }
        }
        return argument;
    }

    /** How many words the node takes: one for a literal. */
    private static int width(ArgumentBuilder<?, ?> node, String[] words, int index) {
        return node.getType() == null ? 1 : node.getType().width(words.length - index);
    }

    private static String join(String[] words, int from, int to) {
        return String.join(" ", Arrays.asList(words).subList(from, to));
    }
}
