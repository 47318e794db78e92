// Stand-in for the Paper API: how a scoreboard shows score numbers.
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {

    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    /** Shows no number at all. */
    public static NumberFormat blank() {
        return BLANK;
    }
}
