/*
 * Creates and maintains relational data models, their field rows, the physical tables behind them
 * and the integration resources (epdm_dm) that describe them. Methods that touch the database
 * resolve a data source from a link number and route, and map the model's table name to a physical
 * name with physical(). They check that the table exists before creating, dropping, counting or
 * altering it. Field rows are the shared state: saveModel and saveDmPreset write them, createTable
 * and createIndex turn them into DDL, and updateDmPresetDataModelId links them to a resource.
 * createTable throws unless the model already has saved field rows.
 */
package kd.epm.epdm.business.etl.helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.ResEditorUtil;

/**
 * 数据模型的创建、物理表及集成资源
 */
public class MainModelCreateServiceHelper {

    public static boolean exists(String number) {
        // True when any model has this number.
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.number.s(), "=", number)});
    }

    public static DynamicObject getDataModel(String number) {
        // Returns null when no model has the number.
        return QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.get().selectFields(),
                new QFilter[]{new QFilter(EpdmDatamodelEnum.number.s(), "=", number)});
    }

    /**
     * 新建模型及其字段行；表名未传时取小写的模型编码
     */
    public static DynamicObject saveModel(Map<String, Object> params) {
        // The number must be present: it is cast directly and lowercased when no table is given,
        // e.g. number SalesFact with no table gives table salesfact.
        String number = (String) params.get("number");
        String table = D.s(params.get("table"));
        String type = D.s(params.get("type"));
        DynamicObject dm = BusinessDataServiceHelper.newDynamicObject(EpdmDatamodelEnum.getFormId());
        // The id is generated before saving so that saveDmPreset can key the field rows by it.
        dm.set(EpdmDatamodelEnum.id.s(), ID.genLongId());
        dm.set(EpdmDatamodelEnum.number.s(), number);
        // An empty type falls back to the DataTable resource type.
        dm.set(EpdmDatamodelEnum.type.s(), StringUtils.isEmpty(type) ? ResourceTypeEnum.DataTable.getNumber() : type);
        dm.set(EpdmDatamodelEnum.table.s(), StringUtils.isEmpty(table) ? number.toLowerCase() : table);
        dm.set(EpdmDatamodelEnum.appid.s(), D.s(params.get("appid")));
        dm.set(EpdmDatamodelEnum.catalog.s(), D.l(params.get("catalog")));
        dm.set(EpdmDatamodelEnum.databaselink.s(), params.get("databaselink"));
        // A new model starts without a physical table; createTable sets this flag to true.
        dm.set(EpdmDatamodelEnum.tableexists.s(), false);
        // saveDmPreset writes the field rows from params and also saves the model, so the model is
        // stored by the time this returns.
        saveDmPreset(dm, params);
        return dm;
    }

    public static void createTable(long modelId, String linkNumber, String dbRoute, Map<String, String> defValByField) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId());
        DynamicObjectCollection fields = presets(modelId);
        // Without field rows there is nothing to build a table from, so the call fails before any
        // data source is opened.
        if (fields.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("关系模型%s未找到字段定义。", "MainModelServiceImpl_8", "epm-epml-mservice"),
                    EpdmDatamodelEnum.number.getString(dm)));
        }
        AbsDataSource ds = dataSource(linkNumber, dbRoute);
        DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
        // The physical name may carry the configured suffix; see physical().
        String table = physical(EpdmDatamodelEnum.table.getString(dm), linkNumber);
        // An existing table is left as it is, with no columns or indexes changed, yet the model is
        // still marked as having a table.
        if (!tableExists(ds, table)) {
            ddlWrapper.createTable(ds, table, fields, defValByField);
            // Indexes are created only together with a new table.
            createIndex(ddlWrapper, fields, table, ds);
        }
        dm.set(EpdmDatamodelEnum.tableexists.s(), true);
        SaveServiceHelper.save(new DynamicObject[]{dm});
    }

    /**
     * 本库（无链接配置或 database_type 为 self）中模型物理表名的后缀，系统属性 epdm.table.suffix，默认为空
     */
    public static String getTableNameSuffix() {
        // The property is read on each call, so changing it takes effect on the next call.
        return System.getProperty("epdm.table.suffix", "");
    }

    public static void updateDmPresetDataModelId(Long modelId, Long resId) {
        // Only id and number of the resource are read; they are copied into a new epdm_dm object
        // that serves as the reference value.
        DynamicObject res = QueryServiceHelper.queryOne("epdm_dm", "id,number", new QFilter[]{new QFilter("id", "=", resId)});
        DynamicObject ref = new DynamicObject("epdm_dm");
        ref.set("id", resId);
        ref.set("number", res.getString("number"));
        DynamicObjectCollection rows = presets(modelId);
        // Every field row of the model gets the same resource reference; with no rows there is
        // nothing to save.
        rows.forEach(row -> row.set(EpdmDmPresetEnum.datamodel.s(), ref));
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 按链接上的物理表补齐字段行，再关联资源
     */
    public static void updateDmPresetDataByCk(DynamicObject dm, Long resId, String linkNumber) {
        long modelId = EpdmDatamodelEnum.id.getLong(dm);
        // The physical name follows the same rules as in createTable, and the data source is
        // resolved without a route.
        String table = physical(EpdmDatamodelEnum.table.getString(dm), linkNumber);
        List<Map<String, Object>> cols;
        try {
            cols = DbQueryUtils.select(dataSource(linkNumber, null), "select column_name, data_type from information_schema.columns "
                    + "where lower(table_name) = lower(?) order by ordinal_position", new Object[]{table});
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        // Existing rows are keyed by field name. A column whose name matches a row is skipped, so
        // rows are only added, never changed or removed. Matching is case-sensitive, so a column
        // AMT does not match a row amt.
        Map<String, DynamicObject> fieldMap = new HashMap<>(16);
        presets(modelId).forEach(row -> fieldMap.put(EpdmDmPresetEnum.field.getString(row), row));
        List<DynamicObject> added = new ArrayList<>(8);
        for (Map<String, Object> col : cols) {
            String field = D.s(col.get("column_name"));
            if (!fieldMap.containsKey(field)) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
                row.set(EpdmDmPresetEnum.mainmodel.s(), modelId);
                row.set(EpdmDmPresetEnum.field.s(), field);
                row.set(EpdmDmPresetEnum.datatype.s(), D.s(col.get("data_type")).toLowerCase());
                added.add(row);
            }
        }
        // New rows get only the main model, field and data type; their display name stays unset.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        // Runs after the save so that the rows just added are linked to the resource as well.
        updateDmPresetDataModelId(modelId, resId);
    }

    /**
     * 集成可访问的表清单（iscx_acl_table）中登记该表
     */
    public static void updateIscAclTable(String table) {
        // Registers the table only once; a later call for the same name finds the entry and does
        // nothing.
        QFilter[] filters = new QFilter[]{new QFilter("table", "=", table)};
        if (!QueryServiceHelper.exists("iscx_acl_table", filters)) {
            DynamicObject acl = BusinessDataServiceHelper.newDynamicObject("iscx_acl_table");
            acl.set("table", table);
            SaveServiceHelper.save(new DynamicObject[]{acl});
        }
    }

    /**
     * 无物理表的模型（数据结构）按字段行新建或更新资源，并关联字段行
     */
    public static void iscReverse(boolean isAdd, String tableName, Object name, DynamicObject catalog, String resType, String remark,
                                  DynamicObjectCollection presetFields, long mainId, boolean isTable, String appNum, long dataModelId) {
        // The model loaded by mainId supplies the resource's number and database link inside
        // saveResource.
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(mainId, EpdmDatamodelEnum.getFormId());
        Map<Long, Long> idMap = DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(dataModelId));
        // isAdd forces resId 0, so a new resource is created even if one is already linked.
        long resId = isAdd ? 0L : D.l(idMap.get(dataModelId));
        DynamicObjectCollection details = new DynamicObjectCollection();
        // Detail rows copy field, display name and data type from each preset row in the order
        // given.
        for (DynamicObject row : presetFields) {
            DynamicObject detail = details.addNew();
            detail.set("field", EpdmDmPresetEnum.field.getString(row));
            detail.set("name", EpdmDmPresetEnum.fieldname.getString(row));
            detail.set("datatype", EpdmDmPresetEnum.datatype.getString(row));
        }
        DynamicObject res = ResEditorUtil.saveResource(resId, dm, name, resType, tableName,
                catalog, remark, details);
        // The id of the saved resource, new or existing, is set on every field row of dataModelId.
        updateDmPresetDataModelId(dataModelId, res.getLong("id"));
    }

    public static void updateModel(Long modelId, Object name, Long catalogId) {
        DynamicObject dm = MainModelFieldServiceHelper.model(modelId);
        // A null argument leaves that attribute unchanged; the model is saved either way.
        if (name != null) {
            dm.set(EpdmDatamodelEnum.name.s(), name);
        }
        if (catalogId != null) {
            dm.set(EpdmDatamodelEnum.catalog.s(), catalogId);
        }
        SaveServiceHelper.save(new DynamicObject[]{dm});
    }

    /**
     * 物理表的行数，表不存在时为 0；table 为空时取模型的表
     */
    public static int hasData(long modelId, String table, String linkNumber, String dbRoute) {
        // Only a null table falls back to the model's own table name; an empty string is used as
        // given.
        if (table == null) {
            table = EpdmDatamodelEnum.table.getString(BusinessDataServiceHelper.loadSingle(modelId, EpdmDatamodelEnum.getFormId()));
        }
        table = physical(table, linkNumber);
        AbsDataSource ds = dataSource(linkNumber, dbRoute);
        try {
            // The count runs only after the existence check, so a missing table gives 0 rather
            // than an SQL error. Any SQL failure becomes a KDBizException with the driver's
            // message.
            return tableExists(ds, table) ? DbQueryUtils.count(ds, "select count(*) from " + table, null) : 0;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 按参数 details 更新模型字段行：同编码的行更新，新编码新增，未传的删除；名称、备注有值时一并更新模型
     */
    public static void saveDmPreset(DynamicObject dm, Map<String, Object> params) {
        long modelId = EpdmDatamodelEnum.id.getLong(dm);
        // Existing rows are keyed by field name. Each row matched by an incoming detail is removed
        // from this map, so at the end it holds only fields the caller no longer sends.
        Map<String, DynamicObject> fieldMap = new HashMap<>(16);
        presets(modelId).forEach(row -> fieldMap.put(EpdmDmPresetEnum.field.getString(row), row));
        List<DynamicObject> rows = new ArrayList<>(16);
        List<DynamicObject> resized = new ArrayList<>(8);
        Object details = params.get("details");
        // When details is absent or not a List, no row is matched, and every existing row is
        // deleted further down.
        if (details instanceof List) {
            for (Map<String, Object> detail : (List<Map<String, Object>>) details) {
                // A field sent twice updates the stored row the first time; the second time the
                // map returns null and a new row is created.
                DynamicObject row = fieldMap.remove(D.s(detail.get("field")));
                boolean exists = row != null;
                if (!exists) {
                    row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
                    row.set(EpdmDmPresetEnum.mainmodel.s(), modelId);
                }
                // Length and scale are read before fill so that a change can be spotted
                // afterwards, e.g. a stored length of 50 filled to 100 puts the row in resized.
                int len = D.i(EpdmDmPresetEnum.datalen.getObject(row));
                int scale = D.i(EpdmDmPresetEnum.scale.getObject(row));
                MainModelFieldServiceHelper.fill(row, detail);
                rows.add(row);
                // Only rows that already existed count as resized; new fields never lead to a
                // column change.
                if (exists && (len != D.i(EpdmDmPresetEnum.datalen.getObject(row)) || scale != D.i(EpdmDmPresetEnum.scale.getObject(row)))) {
                    resized.add(row);
                }
            }
        }
        // 已有物理表时，字段长度、精度的修改同步到列
        if (!resized.isEmpty()) {
            // The link comes from params rather than from the model, and no route is passed.
            String linkNumber = D.s(params.get("databaselink"));
            AbsDataSource ds = dataSource(linkNumber, null);
            String table = physical(EpdmDatamodelEnum.table.getString(dm), linkNumber);
            // Without a physical table, changed lengths live only in the field rows until
            // createTable uses them.
            if (tableExists(ds, table)) {
                resized.forEach(row -> DDLWrapper.factory(ds).alterColumn(ds, table, row));
            }
        }
        if (params.get("name") != null) {
            dm.set(EpdmDatamodelEnum.name.s(), params.get("name"));
        }
        if (params.get("remark") != null) {
            dm.set(EpdmDatamodelEnum.remark.s(), D.s(params.get("remark")));
        }
        // Fields missing from details are deleted by model and field name before the remaining
        // rows are saved.
        if (!fieldMap.isEmpty()) {
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", modelId)
                    .and(new QFilter(EpdmDmPresetEnum.field.s(), "in", fieldMap.keySet()))});
        }
        // Rows are saved before the model, and the model is saved even when nothing in it changed.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{dm});
    }

    /**
     * The name passed in is the logical one, mapped with physical() first; dropping a missing
     * table does nothing.
     */
    public static void dropTable(String table, String linkNumber, String dbRoute) {
        AbsDataSource ds = dataSource(linkNumber, dbRoute);
        table = physical(table, linkNumber);
        if (tableExists(ds, table)) {
            DDLWrapper.factory(ds).dropTable(ds, table);
        }
    }

    /**
     * 同一索引名的字段建一个索引；有唯一标识而无索引名的字段各建一个唯一索引
     */
    public static void createIndex(DDLWrapper ddlWrapper, DynamicObjectCollection fields, String table, AbsDataSource ds) {
        // Each index name maps to its columns in field-row order, together with a flag saying
        // whether any of those fields is unique.
        Map<String, List<String>> indexes = new HashMap<>(8);
        Map<String, Boolean> unique = new HashMap<>(8);
        for (DynamicObject row : fields) {
            String field = EpdmDmPresetEnum.field.getString(row);
            boolean isUnique = D.x(EpdmDmPresetEnum.isunique.getObject(row));
            String index = D.s(EpdmDmPresetEnum.idxname.getString(row));
            // A unique field without an index name gets uk_<table>_<field>, e.g. table fact_x and
            // field code give uk_fact_x_code.
            if (StringUtils.isEmpty(index) && isUnique) {
                index = "uk_" + table + "_" + field;
            }
            if (StringUtils.isNotEmpty(index)) {
                indexes.computeIfAbsent(index, k -> new ArrayList<>(4)).add(field);
                // logicalOr makes an index unique when at least one of its fields is unique, e.g.
                // unique field a and plain field b sharing ix1 give one unique index on (a, b).
                unique.merge(index, isUnique, Boolean::logicalOr);
            }
        }
        // Fields with neither an index name nor the unique flag get no index; the order in which
        // indexes are created follows HashMap iteration.
        indexes.forEach((index, cols) -> ddlWrapper.createIndex(ds, table, index, cols, unique.get(index)));
    }

    static DynamicObjectCollection presets(long modelId) {
        // Returns the model's field rows ordered by id.
        return QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), EpdmDmPresetEnum.get().selectFields(),
                new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", modelId)}, "id");
    }

    static AbsDataSource dataSource(String linkNumber, String dbRoute) {
        AbsDataSource ds = EpbsDataSourceFactory.getDataSource(linkNumber, dbRoute, true);
        // A null data source becomes a business error naming the link and route, so callers never
        // receive null.
        if (null == ds) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "MainModelCreateServiceHelper_1", "epm-epml-business"),
                    linkNumber, dbRoute));
        }
        return ds;
    }

    static boolean tableExists(AbsDataSource ds, String table) {
        try {
            // The checked SQLException is rethrown as a KDBizException that carries only its
            // message.
            return ds.tableExists(table, null);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 与 iscReverse 同样的规则：无链接配置或本库链接时表名加后缀
     */
    static String physical(String table, String linkNumber) {
        DynamicObject cfg = MainModelServiceHelper.getLink(linkNumber);
        // When getLink returns null, or the link's database_type is self in any case, the suffix
        // is appended; other links keep the name, e.g. with suffix _t, table fact becomes fact_t.
        return null == cfg || "self".equalsIgnoreCase(cfg.getString("database_type")) ? table + getTableNameSuffix() : table;
    }
}
