// Base-library replacement (kd.epm.epbs): JSON helpers over fastjson.
package kd.epm.epbs.common.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
