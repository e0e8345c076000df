// Stand-in of the host (Brigadier): one word, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int width(int remainingWords) {
        return greedy ? remainingWords : 1;
    }

    @Override
    public String parse(String text) {
        // Any text is accepted here, unlike Brigadier's word(), which allows only letters, digits
        // and _-.+.
        return text;
    }
}
