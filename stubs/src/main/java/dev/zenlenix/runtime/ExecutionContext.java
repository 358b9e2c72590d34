package dev.zenlenix.runtime;

/** Stand-in for ZenleNix's context of a running script line. */
public final class ExecutionContext {

    /** The script's own player, or null. */
    public final Object player;
    public final String script;
    public final int line;

    public ExecutionContext(Object player, String script, int line) {
        this.player = player;
        this.script = script;
        this.line = line;
    }
}
