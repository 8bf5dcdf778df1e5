// Base-library replacement (kd.epm.epbs): transaction helpers; the in-memory store has no rollback, so the action runs directly.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class TXUtils {

    public static void required(Consumer<Object> body) {
        body.accept(null);
    }

    public static void requiresNew(Consumer<Object> body) {
        body.accept(null);
    }

    public static <T> T requiresNewFunc(Function<Object, T> body) {
        return body.apply(null);
    }
}
