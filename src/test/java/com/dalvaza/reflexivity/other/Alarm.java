package com.dalvaza.reflexivity.other;

/** Of another package than Mutator's: the type of its field is an enum that Mutator cannot access. */
public class Alarm {
    /**
     * Package-private, so com.dalvaza.reflexivity cannot name this enum directly.
     */
    enum Level { LOW, HIGH }

    Level level;

    public String level() {
        return String.valueOf(level);
    }
}
