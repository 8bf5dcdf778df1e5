// Base-library replacement (kd.epm.epbs): lenient value converters.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class D {

    /**
     * null 为空串
     */
    public static String s(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 数值或数字文本，其他为 0
     */
    public static long l(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        BigDecimal value = toDecimal(obj);
        return value == null ? 0L : value.longValue();
    }

    public static int i(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        BigDecimal value = toDecimal(obj);
        return value == null ? 0 : value.intValue();
    }

    public static boolean x(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue() != 0;
        }
        String text = s(obj).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static String joinAsk(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /**
     * yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss，空值为 null
     */
    public static Date toDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期格式错误：%s。", "D_0", "epm-epbs-common"), text));
        }
    }

    private static BigDecimal toDecimal(Object obj) {
        String text = s(obj).trim();
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
