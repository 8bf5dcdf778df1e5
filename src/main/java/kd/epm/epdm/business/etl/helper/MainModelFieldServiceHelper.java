/*
 * Keeps a data model's field rows in the preset form and the matching columns of its physical
 * table in step. The model methods load the model, resolve its physical table on the given link,
 * and change columns only when that table exists. The registered-table methods instead look up the
 * registry row by table and business, use its id as the rows' mainmodel, and alter the named table
 * directly. In every path the column change runs before the field rows are saved or deleted, so a
 * DDL call that throws leaves the rows as they were. fill turns a parameter map into a row and is
 * shared by add and noChanged.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmBizDefinedTablesEnum;
import kd.epm.epbs.common.util.D;

/**
 * 数据模型字段（预置字段行及物理表列）
 */
public class MainModelFieldServiceHelper {

    /**
     * 模型的字段行，cols 不为空时只取其中的字段
     */
    public static List<Map<String, Object>> queryDetails(Long modelId, boolean compatible, List<String> cols) {
        // Collects one map per preset row of the model, in the order the presets come back.
        List<Map<String, Object>> maps = new ArrayList<>(16);
        for (DynamicObject row : MainModelCreateServiceHelper.presets(modelId)) {
            // A null cols keeps every row; an empty list keeps none, since contains is then always
            // false.
            if (cols == null || cols.contains(EpdmDmPresetEnum.field.getString(row))) {
                maps.add(EpdmDmPresetEnum.get().getMap(row));
            }
        }
        return maps;
    }

    /**
     * 删除字段行，并在链接上的模型物理表中删除对应的列
     */
    public static void delete(Long modelId, String linkNumber, String dbRoute, Set<String> fields) {
        // Loading the model first makes a missing id fail before any DDL is attempted.
        DynamicObject dm = model(modelId);
        AbsDataSource ds = MainModelCreateServiceHelper.dataSource(linkNumber, dbRoute);
        // The physical name is derived from the model's table plus the link, so the same model can
        // map to different tables on different links.
        String table = MainModelCreateServiceHelper.physical(EpdmDatamodelEnum.table.getString(dm), linkNumber);
        // When the table is absent no column is dropped, but the field rows below are still
        // deleted.
        if (MainModelCreateServiceHelper.tableExists(ds, table)) {
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            for (DynamicObject row : MainModelCreateServiceHelper.presets(modelId)) {
                // Only names that still have a preset row are dropped; a name in fields without a
                // row is ignored here and also matches nothing in the row delete.
                if (fields.contains(EpdmDmPresetEnum.field.getString(row))) {
                    ddlWrapper.dropColumn(ds, table, EpdmDmPresetEnum.field.getString(row));
                }
            }
        }
        // Rows go only after every drop succeeded; if dropColumn throws, the rows stay and the
        // later drops do not run.
        delete(modelId, fields);
    }

    /**
     * Removes the rows of this mainmodel whose field is in the set; the registered-table delete
     * reuses it with the registry row id as the mainmodel.
     */
    public static void delete(Long modelId, Set<String> fields) {
        DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", modelId)
                .and(new QFilter(EpdmDmPresetEnum.field.s(), "in", fields))});
    }

    /**
     * 新增字段行；isDDL 时在链接上已存在的模型物理表中加列
     */
    public static DynamicObject[] add(Long modelId, String linkNumber, String dbRoute, List<Map<String, Object>> fields, boolean isDDL) {
        // An empty list is rejected; a null list throws a NullPointerException from isEmpty
        // instead.
        if (fields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice"));
        }
        DynamicObject dm = model(modelId);
        // Seeded with the model's current field names, so the set catches both clashes with stored
        // rows and repeats inside fields, e.g. stored {fentity} with fields [fnote, fnote] fails
        // on the second fnote.
        Set<String> exists = new HashSet<>(16);
        MainModelCreateServiceHelper.presets(modelId).forEach(row -> exists.add(EpdmDmPresetEnum.field.getString(row)));
        DynamicObject[] rows = new DynamicObject[fields.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
            rows[i].set(EpdmDmPresetEnum.mainmodel.s(), modelId);
            // fill throws first if the map's field or dataType is empty, before the duplicate
            // check.
            fill(rows[i], fields.get(i));
            if (!exists.add(EpdmDmPresetEnum.field.getString(rows[i]))) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段%s已经存在。", "MainModelFieldServiceHelper_1", "epm-epml-business"),
                        EpdmDmPresetEnum.field.getString(rows[i])));
            }
        }
        // With isDDL false the rows are saved without touching the physical table.
        if (isDDL) {
            AbsDataSource ds = MainModelCreateServiceHelper.dataSource(linkNumber, dbRoute);
            String table = MainModelCreateServiceHelper.physical(EpdmDatamodelEnum.table.getString(dm), linkNumber);
            // A missing physical table is not an error: the rows are still saved and the columns
            // are left for whatever creates the table.
            if (MainModelCreateServiceHelper.tableExists(ds, table)) {
                for (DynamicObject row : rows) {
                    DDLWrapper.factory(ds).addColumn(ds, table, row);
                }
            }
        }
        // Saving after the DDL keeps rows from existing without columns; if addColumn throws
        // midway, the earlier columns are already added while no row is saved.
        SaveServiceHelper.save(rows);
        return rows;
    }

    /**
     * 自定义数据表加列，字段行挂在该表的登记行下（mainmodel 为登记行 id）
     */
    public static DynamicObject add(String table, String linkNumber, String dbRoute, String biz, Map<String, Object> field, boolean isDefaultNull) {
        // Unlike the model path, the map is not passed through fill, so field and dataType are not
        // checked here.
        if (field == null) {
            throw new KDBizException(ResManager.loadKDString("字段参数不能为空。", "MainModelServiceImpl_6", "epm-epml-mservice"));
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
        // definedTable throws when the table is not registered for biz, before any column or row
        // is touched.
        row.set(EpdmDmPresetEnum.mainmodel.s(), definedTable(table, biz).getLong("id"));
        for (EpdmDmPresetEnum key : EpdmDmPresetEnum.values()) {
            // Copies every preset property the map carries under its property name; id and
            // mainmodel are skipped so the map cannot redirect the row to another owner.
            if (field.containsKey(key.s()) && key != EpdmDmPresetEnum.id && key != EpdmDmPresetEnum.mainmodel) {
                row.set(key.s(), field.get(key.s()));
            }
        }
        AbsDataSource ds = MainModelCreateServiceHelper.dataSource(linkNumber, dbRoute);
        // The flag is set on the same data source object that addColumn receives just after.
        ds.setDefaultNull(isDefaultNull);
        // No existence check as in the model path: the registered table must exist or addColumn
        // fails.
        DDLWrapper.factory(ds).addColumn(ds, table, row);
        // The row is saved only once the column exists.
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * 自定义数据表删列及其字段行
     */
    public static void delete(String table, String linkNumber, String dbRoute, String biz, Set<String> fields) {
        long id = definedTable(table, biz).getLong("id");
        AbsDataSource ds = MainModelCreateServiceHelper.dataSource(linkNumber, dbRoute);
        // Drops every name in fields, whether or not a field row exists for it.
        for (String field : fields) {
            DDLWrapper.factory(ds).dropColumn(ds, table, field);
        }
        delete(id, fields);
    }

    /**
     * 字段类型、主键、非空未变（长度、精度可改）
     */
    public static boolean noChanged(DynamicObject existingPreset, Map<String, Object> row) {
        // Building a scratch row through fill applies the same conversions as add, so both sides
        // compare stored forms; fill also throws if the map lacks field or dataType.
        DynamicObject changed = new DynamicObject(EpdmDmPresetEnum.getFormId());
        fill(changed, row);
        // Type is compared ignoring case, e.g. VARCHAR and varchar count as unchanged; datalen and
        // scale are not compared, so length or precision edits still return true.
        return EpdmDmPresetEnum.datatype.getString(changed).equalsIgnoreCase(D.s(EpdmDmPresetEnum.datatype.getString(existingPreset)))
                && D.x(EpdmDmPresetEnum.isprimary.getObject(changed)) == D.x(EpdmDmPresetEnum.isprimary.getObject(existingPreset))
                && D.x(EpdmDmPresetEnum.required.getObject(changed)) == D.x(EpdmDmPresetEnum.required.getObject(existingPreset));
    }

    /**
     * 模型字段参数（field、fieldname、dataType、precision、scale、primarykey、notempty...）写入字段行
     */
    static void fill(DynamicObject row, Map<String, Object> detail) {
        // The map keys differ from the row properties: precision goes to datalen, primarykey to
        // isprimary and notempty to required.
        String field = D.s(detail.get("field"));
        if (StringUtils.isEmpty(field)) {
            throw new KDBizException(ResManager.loadKDString("字段名称不能为空。", "MainModelServiceImpl_11", "epm-epml-mservice"));
        }
        if (StringUtils.isEmpty(D.s(detail.get("dataType")))) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段%s的类型不能为空。", "MainModelFieldServiceHelper_2", "epm-epml-business"), field));
        }
        row.set(EpdmDmPresetEnum.field.s(), field);
        row.set(EpdmDmPresetEnum.fieldname.s(), D.s(detail.get("fieldname")));
        row.set(EpdmDmPresetEnum.remark.s(), D.s(detail.get("remark")));
        row.set(EpdmDmPresetEnum.datatype.s(), D.s(detail.get("dataType")));
        row.set(EpdmDmPresetEnum.datalen.s(), D.i(detail.get("precision")));
        row.set(EpdmDmPresetEnum.scale.s(), D.i(detail.get("scale")));
        row.set(EpdmDmPresetEnum.isprimary.s(), D.x(detail.get("primarykey")));
        row.set(EpdmDmPresetEnum.required.s(), D.x(detail.get("notempty")));
        row.set(EpdmDmPresetEnum.needbase.s(), D.x(detail.get("needbase")));
        row.set(EpdmDmPresetEnum.charencod.s(), D.s(detail.get("charencod")));
        row.set(EpdmDmPresetEnum.defvalue.s(), D.s(detail.get("defvalue")));
        row.set(EpdmDmPresetEnum.aggtype.s(), D.s(detail.get("aggtype")));
        row.set(EpdmDmPresetEnum.storagetype.s(), D.s(detail.get("storagetype")));
        row.set(EpdmDmPresetEnum.label.s(), D.s(detail.get("label")));
    }

    /**
     * Loads the full model row; an unknown id throws with the id in the message.
     */
    static DynamicObject model(Long modelId) {
        DynamicObject dm = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.getFormId(), new QFilter("id", "=", modelId).toArray());
        if (dm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在ID为%1$s的数据模型。", "DataModelCURDServiceHelper_7", "epm-epml-business"), modelId));
        }
        return dm;
    }

    /**
     * The registry row is matched on both table and business, so the same table registered under
     * another business is not found.
     */
    private static DynamicObject definedTable(String table, String biz) {
        DynamicObject rec = QueryServiceHelper.queryOne(EpdmBizDefinedTablesEnum.getFormId(), "id",
                new QFilter[]{new QFilter(EpdmBizDefinedTablesEnum.table.s(), "=", table).and(new QFilter(EpdmBizDefinedTablesEnum.biz.s(), "=", biz))});
        if (rec == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务%1$s未登记数据表%2$s。", "MainModelFieldServiceHelper_3", "epm-epml-business"), biz, table));
        }
        return rec;
    }
}
