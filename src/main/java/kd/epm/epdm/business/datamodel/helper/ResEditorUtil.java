package kd.epm.epdm.business.datamodel.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成资源模型的构建与维护
 */
public class ResEditorUtil {

    public static List<Map<String, Object>> buildResModel(DynamicObject linkCfg, String table, DynamicObject dmObject) {
        throw new UnsupportedOperationException();
    }

    public static void updateResource(Long resMainId, Object name, Long catalogId) {
        throw new UnsupportedOperationException();
    }
}
