package kd.epm.epdm.business.etl.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据模型字段（预置字段行及物理表列）
 */
public class MainModelFieldServiceHelper {

    public static List<Map<String, Object>> queryDetails(Long modelId, boolean compatible, List<String> cols) {
        throw new UnsupportedOperationException();
    }

    public static void delete(Long modelId, String linkNumber, String dbRoute, Set<String> fields) {
        throw new UnsupportedOperationException();
    }

    public static void delete(Long modelId, Set<String> fields) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject[] add(Long modelId, String linkNumber, String dbRoute, List<Map<String, Object>> fields, boolean isDDL) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject add(String table, String linkNumber, String dbRoute, String biz, Map<String, Object> field, boolean isDefaultNull) {
        throw new UnsupportedOperationException();
    }

    public static boolean noChanged(DynamicObject existingPreset, Map<String, Object> row) {
        throw new UnsupportedOperationException();
    }
}
