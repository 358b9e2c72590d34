package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** Stand-in for ZenleNix's parsed script nodes. */
public interface Node {

    @FunctionalInterface
    interface Statement {
        void run(ExecutionContext ctx);
    }

    @FunctionalInterface
    interface Expression {
        Object eval(ExecutionContext ctx);
    }
}
