// Base-library replacement (kd.epm.epbs): lenient number parsing.
package kd.epm.epbs.common.util;

public class NumberUtil {

    /**
     * 非数字文本为 0
     */
    public static int toInt(String text) {
        return D.i(text);
    }
}
