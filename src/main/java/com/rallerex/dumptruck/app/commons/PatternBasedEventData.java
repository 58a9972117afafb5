package com.rallerex.dumptruck.app.commons;

/**
 * Base for event data that belongs to one search pattern. The pattern is set once by the
 * constructor and is kept as given.
 */
public class PatternBasedEventData {
    protected final String pattern;

    public PatternBasedEventData(String pattern) {
        this.pattern = pattern;
    }
}
