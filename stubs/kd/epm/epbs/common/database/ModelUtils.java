// Base-library replacement (kd.epm.epbs): physical table and select lists of a model.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;

public class ModelUtils {

    /**
     * 资源模型（epdm_dm）的物理表：table（去掉 @ 后缀），未记录时为其编码
     */
    public static String getTableFormModel(DynamicObject model, AbsDataSource ds) {
        String table = model.getString("table");
        return null == table || table.isEmpty() ? model.getString("number") : table.split("@")[0];
    }

    /**
     * fieldMap 为空时取模型全部字段；否则取其中的模型字段，及对模型字段的汇总或别名（如 sum(famount) as famount）
     */
    public static String getSelectFields(DynamicObject model, String from, Map<String, Integer> fieldMap, List<String> fields,
                                         boolean distinct) {
        List<String> modelFields = new ArrayList<>();
        if ("epdm".equalsIgnoreCase(from)) {
            QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.field.s(),
                    new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", model.getLong("id"))}, "id")
                    .forEach(row -> modelFields.add(EpdmDmPresetEnum.field.getString(row)));
        } else {
            model.getDynamicObjectCollection("details").forEach(detail -> modelFields.add(detail.getString("field")));
        }
        StringJoiner select = new StringJoiner(",", distinct ? "distinct " : "", "");
        for (String field : modelFields) {
            if (null == fieldMap || fieldMap.containsKey(field)) {
                select.add(field);
            }
        }
        if (null != fieldMap) {
            for (String key : fieldMap.keySet()) {
                if (!modelFields.contains(key)) {
                    select.add(key);
                }
            }
        }
        return select.toString();
    }

    /**
     * 分组字段在前，其后为汇总列
     */
    public static String getSelectGroupField(Map<String, Integer> fieldMap, List<String> groupFields) {
        StringJoiner select = new StringJoiner(",");
        groupFields.forEach(select::add);
        if (null != fieldMap) {
            for (String key : fieldMap.keySet()) {
                if (!groupFields.contains(key)) {
                    select.add(key);
                }
            }
        }
        return select.toString();
    }
}
