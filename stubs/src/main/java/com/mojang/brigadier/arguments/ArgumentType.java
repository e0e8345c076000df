// Stand-in of the host (Brigadier): an argument's type; input is split into words.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** How many of the remaining words this argument takes. */
    int width(int remainingWords);

    /** The value of the taken words, joined by spaces. */
    T parse(String text);
}
