package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for ZenleNix's registry of add-on rules and events, and for its running of a line. */
public final class ZenleNixAPI {

    /** A rule tells whether it reads a line, then parses it. */
    public interface Rule<T> {
        boolean matches(Reader line);

        T parse(Reader line);
    }

    public interface StatementRule extends Rule<Node.Statement> {}

    public interface ExpressionRule extends Rule<Node.Expression> {}

    /** Every rule and event name, each to its owner, in the order they were registered. */
    private static final Map<Object, String> owners = new LinkedHashMap<>();

    private ZenleNixAPI() {}

    public static void registerEvent(String owner, String[] names) {
        for (String name : names) owners.put(name, owner);
    }

    public static void registerStatement(String owner, StatementRule rule) {
        owners.put(rule, owner);
    }

    public static void registerExpression(String owner, ExpressionRule rule) {
        owners.put(rule, owner);
    }

    /** Drops every rule and event of the owner. */
    public static void unregister(String owner) {
        owners.values().removeIf(owner::equals);
    }

    /** Runs the event's listeners, which here print the event with its locals. */
    public static void fire(String event, String argument, Map<String, Object> locals) {
        if (owners.containsKey(event)) System.out.println("on " + event + ": " + new TreeMap<>(locals));
    }

    /**
     * Runs one script line: the first statement rule that matches it, else the first expression
     * rule, whose value is printed.
     */
    public static void run(ExecutionContext ctx, String text) {
        Reader line = new Reader(ctx, text);
        Node.Statement statement = parse(StatementRule.class, line);
        if (statement != null) {
            statement.run(ctx);
            return;
        }
        Node.Expression expression = parse(ExpressionRule.class, line);
        if (expression == null) throw line.error("no rule understands '" + text + "'");
        System.out.println(Values.str(expression.eval(ctx)));
    }

    private static <T> T parse(Class<? extends Rule<T>> kind, Reader line) {
        for (Object each : owners.keySet()) {
            if (!kind.isInstance(each) || !kind.cast(each).matches(line)) continue;
            T parsed = kind.cast(each).parse(line);
            line.end();
            return parsed;
        }
        return null;
    }
}
