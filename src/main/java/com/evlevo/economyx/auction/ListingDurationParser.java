/*
 * Converts short duration strings such as "3d" into milliseconds for listing lifetimes, and turns
 * millisecond spans back into compact text. parseToMillis accepts a positive whole number followed
 * by one unit letter (s, m, h, d or w) and caps the result at 28 days. formatRemaining measures
 * against the system clock and delegates to formatDuration.
 */
package com.evlevo.economyx.auction;

public final class ListingDurationParser {

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60_000L;
    private static final long MILLIS_PER_HOUR = 3_600_000L;
    private static final long MILLIS_PER_DAY = 86_400_000L;
    private static final long MILLIS_PER_WEEK = 604_800_000L;
    /**
     * Four weeks, which is 2,419,200,000 ms or 28 days.
     */
    static final long MAX_DURATION_MILLIS = MILLIS_PER_WEEK * 4L;

    private ListingDurationParser() {}

    public static long parseToMillis(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Duration is required.");
        }

        // Lowercasing lets "2D" parse. At least two characters are needed: one digit and one unit
        // letter.
        String normalized = input.trim().toLowerCase();
        if (normalized.length() < 2) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }

        char unit = normalized.charAt(normalized.length() - 1);
        String amountRaw = normalized.substring(0, normalized.length() - 1);

        long amount;
        try {
            // Long.parseLong accepts a leading sign, so "+5m" parses. "-5m" parses too but is then
            // refused as not positive. "1.5h" fails here.
            amount = Long.parseLong(amountRaw);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid duration: " + input);
        }

        if (amount <= 0) {
            throw new IllegalArgumentException("Duration must be greater than zero.");
        }

        // An amount past the limit even in seconds is refused before multiplying, so it cannot
        // overflow into a small or negative span.
        if (amount > MAX_DURATION_MILLIS / MILLIS_PER_SECOND) {
            throw new IllegalArgumentException("Maximum listing duration is 28d.");
        }

        // At this point the amount is at most 2,419,200, so "2419200s" is the longest span in
        // seconds that can pass.
        long millis = switch (unit) {
            case 's' -> amount * MILLIS_PER_SECOND;
            case 'm' -> amount * MILLIS_PER_MINUTE;
            case 'h' -> amount * MILLIS_PER_HOUR;
            case 'd' -> amount * MILLIS_PER_DAY;
            case 'w' -> amount * MILLIS_PER_WEEK;
            default -> throw new IllegalArgumentException("Unknown duration unit '" + unit + "'. Use s, m, h, d, or w.");
        };

        // "4w" is exactly the cap and passes. "5w" is 3,024,000,000 ms and is refused, as is
        // "29d".
        if (millis > MAX_DURATION_MILLIS) {
            throw new IllegalArgumentException("Maximum listing duration is 28d.");
        }

        return millis;
    }

    /**
     * Shows at most two adjacent units, starting from the largest, and drops the rest. For
     * example, 90,061,000 ms (1d 1h 1m 1s) becomes "1d 1h", while 1d 0h 5m becomes just "1d".
     * Seconds appear only for spans under a minute.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0) return "No expiry";

        long days = millis / MILLIS_PER_DAY;
        millis %= MILLIS_PER_DAY;
        long hours = millis / MILLIS_PER_HOUR;
        millis %= MILLIS_PER_HOUR;
        long minutes = millis / MILLIS_PER_MINUTE;

        if (days > 0 && hours > 0) {
            return days + "d " + hours + "h";
        }
        if (days > 0) {
            return days + "d";
        }
        if (hours > 0 && minutes > 0) {
            return hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        // Here the span is under a minute. Anything from 1 to 999 ms shows as "1s" rather than
        // "0s".
        return Math.max(1L, millis / MILLIS_PER_SECOND) + "s";
    }

    public static String formatRemaining(long expiresAtMillis) {
        // Uses the wall clock, so the result moves with the current time and turns into "Expired"
        // once the expiry time is reached.
        long remaining = expiresAtMillis - System.currentTimeMillis();
        if (remaining <= 0) {
            return "Expired";
        }
        return formatDuration(remaining) + " left";
    }
}
