// Base-library replacement (kd.epm.epbs): null-safe string checks.
package kd.epm.epbs.common.util;

import java.util.Objects;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
