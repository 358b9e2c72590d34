package dev.zenlenix.lang;

import java.util.Collection;
import java.util.stream.Collectors;

/** Stand-in for ZenleNix's value conversions. */
public final class Values {

    private Values() {}

    /** A number, or text read as one. */
    public static double toNumber(Object value) {
        return value instanceof Number number ? number.doubleValue()
                : Double.parseDouble(String.valueOf(value).trim());
    }

    /** Text for printing: null gives {@code <none>}, whole numbers print without ".0", lists joined. */
    public static String str(Object value) {
        if (value == null) return "<none>";
        if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
            return String.valueOf(number.longValue());
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(Values::str).collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }
}
