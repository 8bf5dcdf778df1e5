/*
 * Builds and maintains integration resource records (epdm_dm) for data models. buildResModel reads
 * a physical table's columns over the model's database link and names each column from the model's
 * preset rows. It then passes the resulting detail rows to saveResource, which loads the resource
 * by id or creates one, overwrites its header and details, and saves it. updateResource changes
 * only the name and catalog of an existing resource.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

/**
 * 集成资源模型的构建与维护
 */
public class ResEditorUtil {

    /**
     * 按链接上物理表的列新建或更新模型的资源（epdm_dm），返回 [{id, number, name, table}]；表不存在时为 [{error}]
     */
    public static List<Map<String, Object>> buildResModel(DynamicObject linkCfg, String table, DynamicObject dmObject) throws SQLException {
        // Columns come from information_schema, matched on a case-insensitive table name and
        // ordered by position, so the detail rows keep the table's column order.
        List<Map<String, Object>> cols = DbQueryUtils.select(DbQueryUtils.getDataSource(linkCfg, EpdmDatamodelEnum.databaselink.getString(dmObject)),
                "select column_name, data_type from information_schema.columns where lower(table_name) = lower(?) order by ordinal_position",
                new Object[]{table});
        Map<String, Object> map = new HashMap<>(8);
        // An empty column list is read as a missing table; the method then returns a one-element
        // list holding only the error text and saves nothing.
        if (cols.isEmpty()) {
            map.put("error", String.format(ResManager.loadKDString("数据表%s不存在。", "ResEditorUtil_1", "epm-epdm-business"), table));
            return Collections.singletonList(map);
        }
        long modelId = EpdmDatamodelEnum.id.getLong(dmObject);
        // Maps each preset field to its display name. A column with no preset row keeps its column
        // name as its name, e.g. column amt with no preset row gets the name amt.
        Map<String, String> names = new HashMap<>(16);
        QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", modelId)})
                .forEach(row -> names.put(EpdmDmPresetEnum.field.getString(row), EpdmDmPresetEnum.fieldname.getString(row)));
        DynamicObjectCollection details = new DynamicObjectCollection();
        for (Map<String, Object> col : cols) {
            DynamicObject detail = details.addNew();
            String field = D.s(col.get("column_name"));
            detail.set("field", field);
            detail.set("name", names.getOrDefault(field, field));
            // Data types are lowercased, so VARCHAR and varchar are stored alike.
            detail.set("datatype", D.s(col.get("data_type")).toLowerCase());
        }
        // The resource id comes from the model-to-resource map; saveResource creates a new record
        // whenever no epdm_dm row has the id it receives.
        Long resId = DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(modelId)).get(modelId);
        // The catalog is loaded from iscx_catalog by the model's catalog id, while name, type and
        // remark are copied from the model.
        DynamicObject res = saveResource(D.l(resId), dmObject, EpdmDatamodelEnum.name.getObject(dmObject),
                EpdmDatamodelEnum.type.getString(dmObject), table,
                BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter("id", "=", EpdmDatamodelEnum.catalog.getLong(dmObject)).toArray()),
                EpdmDatamodelEnum.remark.getString(dmObject), details);
        // The single returned map describes the saved resource, so the caller can show its id,
        // number and name next to the table.
        map.put("id", res.getLong("id"));
        map.put("number", res.getString("number"));
        map.put("name", res.get("name"));
        map.put("table", table);
        return Collections.singletonList(map);
    }

    /**
     * Only non-null arguments overwrite the loaded record; passing null for both re-saves it with
     * no field changed.
     */
    public static void updateResource(Long resMainId, Object name, Long catalogId) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(resMainId, "epdm_dm");
        if (name != null) {
            res.set("name", name);
        }
        if (catalogId != null) {
            res.set("catalog", BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog"));
        }
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    /**
     * 保存模型 dm 的资源：resId 为 0 时新建；details 为字段分录（field、name、datatype）
     */
    public static DynamicObject saveResource(long resId, DynamicObject dm, Object name, String type, String table, DynamicObject catalog,
                                             String remark, DynamicObjectCollection details) {
        // An id filter returns null when no row matches, which is how a resId of 0 leads to a new
        // record.
        DynamicObject res = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", resId).toArray());
        if (res == null) {
            res = BusinessDataServiceHelper.newDynamicObject("epdm_dm");
            // The creator is set only when the record is created; an update keeps the existing
            // creator.
            res.set("creator", RequestContext.get().getCurrUserId());
        }
        // Number and database link are always taken from the model, so the resource's number
        // equals the model's number.
        res.set("number", EpdmDatamodelEnum.number.getString(dm));
        res.set("databaselink", EpdmDatamodelEnum.databaselink.getObject(dm));
        res.set("name", name);
        res.set("type", type);
        res.set("table", table);
        res.set("catalog", catalog);
        res.set("remark", remark);
        // The whole details collection is set at once rather than merged with the rows the
        // resource had before.
        res.set("details", details);
        SaveServiceHelper.save(new DynamicObject[]{res});
        return res;
    }
}
