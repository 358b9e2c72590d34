package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's duration value, printed in whole seconds. */
public final class DurationValue {

    private final long millis;

    public DurationValue(long millis) {
        this.millis = millis;
    }

    @Override
    public String toString() {
        return Math.round(millis / 1000.0) + " seconds";
    }
}
