// Base-library replacement (kd.epm.epbs): runs an action in a new transaction.
package kd.epm.epbs.business.utils;

import java.util.function.Consumer;

import kd.epm.epbs.common.util.TXUtils;

public class PlatUtil {
    public static void executeWithTXNew(Consumer<Object> action) {
        TXUtils.requiresNew(tx -> action.accept(tx));
    }
}
