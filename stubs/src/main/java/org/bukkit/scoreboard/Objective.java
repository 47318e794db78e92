// Stand-in for the Paper API: a named set of scores with a title, shown in a display slot.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Objective {

    private final Scoreboard scoreboard;
    private final String name;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot displaySlot;
    private NumberFormat numberFormat;

    Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        displayName(displayName);
    }

    public String getName() {
        return name;
    }

    public Component displayName() {
        return displayName;
    }

    /** A null title is an empty one, as in Paper. */
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? Component.empty() : displayName;
    }

    /**
     * Kept in a field, so it still names the slot after another objective takes it; Paper reports
     * null then.
     */
    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot slot) {
        this.displaySlot = slot;
        scoreboard.display(this, slot);
    }

    public NumberFormat numberFormat() {
        return numberFormat;
    }

    public void numberFormat(NumberFormat format) {
        this.numberFormat = format;
    }

    public Score getScore(String entry) {
        return scores.computeIfAbsent(entry, Score::new);
    }

    Set<String> entries() {
        return scores.keySet();
    }
}
