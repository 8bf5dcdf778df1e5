// Base-library replacement (kd.epm.epbs): physical table and select lists of a model.
package kd.epm.epbs.common.database;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelUtils {

    public static String getTableFormModel(DynamicObject model, AbsDataSource ds) {
        throw new UnsupportedOperationException();
    }

    public static String getSelectFields(DynamicObject model, String from, Map<String, Integer> fieldMap, List<String> fields,
                                         boolean distinct) {
        throw new UnsupportedOperationException();
    }

    public static String getSelectGroupField(Map<String, Integer> fieldMap, List<String> groupFields) {
        throw new UnsupportedOperationException();
    }
}
