// Base-library replacement (kd.epm.epbs): physical table and select lists of a model.
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;

public class ModelUtils {

    private static final String COLUMN = "(?i)(?:(?:count|sum|max|min|avg)\\(\\s*(\\*|1|[A-Za-z_]\\w*)\\s*\\)|([A-Za-z_]\\w*))(\\s+as\\s+[A-Za-z_]\\w*)?";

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
                select.add(EPDMDataRequest.ident(field));
            }
        }
        if (null != fieldMap) {
            for (String key : fieldMap.keySet()) {
                if (!modelFields.contains(key)) {
                    select.add(column(key, modelFields));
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
        groupFields.forEach(field -> select.add(EPDMDataRequest.ident(field)));
        if (null != fieldMap) {
            for (String key : fieldMap.keySet()) {
                if (!groupFields.contains(key)) {
                    select.add(column(key, null));
                }
            }
        }
        return select.toString();
    }

    /**
     * 汇总列或带别名的列：sum(famount) as famount、fnumber as code
     */
    private static String column(String item, List<String> modelFields) {
        String text = item.trim();
        String field = text.matches(COLUMN) ? text.replaceAll(COLUMN, "$1$2") : null;
        if (null == field || (null != modelFields && !field.matches("\\*|1") && !modelFields.contains(field))) {
            throw new KDBizException(String.format("invalid field %s", item));
        }
        return text;
    }
}
