/*
 * Drives the model services from ServiceFactory end to end. Each test creates a model in app it3,
 * then checks both the service's answer and what really changed: it counts physical columns on the
 * ck route and reads back rows written with plain SQL. The helpers build requests. map turns
 * alternating keys and values into a request map, details gives the three base field definitions
 * plus any extras, and create asserts a 200 answer and returns the new model id. Every test works
 * on its own model number or table name, so one test's rows and columns are not the ones another
 * test counts.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.form.dbe.EpdmDbeStructEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.mservice.ComputeDataService;
import kd.epm.epdm.mservice.MainModelDDLService;
import kd.epm.epdm.mservice.MainModelService;
import kd.epm.epdm.servicehelper.ServiceFactory;

public class MainModelJobsTest {

    /**
     * Cast to the service interface; a name the factory does not know throws a RuntimeException
     * while the test class is being instantiated.
     */
    private final MainModelService service = (MainModelService) ServiceFactory.getService("MainModelService");

    /**
     * Keys sit at even positions and values at the next odd ones, so map("a", 1, "b", 2) gives
     * {a=1, b=2}. A repeated key keeps its last value, an odd-length argument list fails with
     * ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Returns a fresh mutable list of fresh maps on each call, so a test may edit the base
     * definitions in place. The order is fixed as fid, fentity, famount, then the extras, and fid
     * and fentity are both primary keys.
     */
    private static List<Object> details(Object... more) {
        List<Object> list = new ArrayList<>(Arrays.asList(
                map("field", "fid", "dataType", "bigint", "primarykey", true, "notempty", true),
                map("field", "fentity", "fieldname", "Entity", "dataType", "varchar", "precision", 50, "primarykey", true,
                        "storagetype", "S"),
                map("field", "famount", "dataType", "decimal", "precision", 23, "scale", 4)));
        list.addAll(Arrays.asList(more));
        return list;
    }

    /**
     * Each model made here lives in app it3 with only the base fields. A failed answer's message
     * becomes the assertion text, and the id is cast to Long, so an id of another type fails with
     * ClassCastException.
     */
    private long create(String number, String type) {
        EPDMDataResponse<Map<String, Object>> res = service.create(map("number", number, "type", type, "appid", "it3", "details", details()));
        assertEquals(200, res.getCode(), res.getMessage());
        return (Long) res.getData().get("id");
    }

    /**
     * Counts the rows of information_schema.columns for the table name, which is 0 when no such
     * table exists; the DataStruct test relies on that to show no table was made.
     */
    private static int columns(String table) throws SQLException {
        return DB.queryDataSet("it3", kd.bos.db.DBRoute.of("ck"),
                "select count(*) n from information_schema.columns where table_name = ?", table).next().getInteger("n");
    }

    private static void sql(String sql) throws SQLException {
        // try-with-resources closes the statement before the connection, also when execute throws.
        try (Connection conn = DB.getConnection("ck"); Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    @Test
    public void createListAddAndDeleteFields() throws SQLException {
        long id = create("it3_a", "DataTable");
        // Three columns, one per base field, shows that creating a DataTable built the physical
        // table.
        assertEquals(3, columns("it3_a"));
        assertEquals(3, service.fields(map("model", id)).getData().size());
        // The cols filter narrows the answer to the named field only.
        assertEquals("fentity", service.fields(map("model", id, "cols", Collections.singletonList("fentity"))).getData().get(0).get("field"));

        EPDMDataResponse<Map<String, Object>> added = service.addField(map("model", id,
                "field", map("field", "fnote", "dataType", "varchar", "precision", 20)));
        assertEquals("fnote", added.getData().get("field"));
        assertEquals(4, columns("it3_a"));
        // delField answers with the removed names as JSON array text, compared as the string
        // ["fnote"]; with reBuildTable the column leaves the table as well.
        assertEquals("[\"fnote\"]", service.delField(map("model", id, "field", "fnote", "reBuildTable", true)).getData());
        assertEquals(3, columns("it3_a"));

        // Bad requests come back as messages, not exceptions, and the texts are compared exactly,
        // so rewording them in the service breaks these assertions.
        assertEquals("模型编码不能为空。", service.create(map("number", "")).getMessage());
        assertEquals("字段参数不能为空。", service.addField(map("model", id)).getMessage());
        assertEquals("字段参数不能为空。", service.delField(map("model", id)).getMessage());
        assertEquals("字段fx的类型不能为空。", service.addField(map("model", id, "field", map("field", "fx"))).getMessage());
    }

    @Test
    public void saveRebuildsAnEmptyTableAndOnlyAddsFieldsOnceItHasData() throws SQLException {
        long id = create("it3_b", "DataTable");
        Map<String, Object> params = map("number", "it3_b", "details", details(map("field", "fyear", "dataType", "varchar")));
        assertEquals(200, service.save(params).getCode());
        assertEquals(4, columns("it3_b"));

        // One row makes the table non-empty, which moves the following saves onto the add-only
        // path.
        sql("insert into it3_b (fid, fentity, famount, fyear) values (1, 'E1', 2.5, '2024')");
        params = map("number", "it3_b", "details", details(map("field", "fyear", "dataType", "varchar"),
                map("field", "fqty", "dataType", "int")));
        // fqty is new and fyear is unchanged, so the column count grows from 4 to 5 despite the
        // row.
        assertEquals(200, service.save(params).getCode());
        assertEquals(5, columns("it3_b"));
        params = map("number", "it3_b", "details", details(map("field", "fyear", "dataType", "int")));
        // Changing fyear from varchar to int on a table with rows is refused.
        assertTrue(service.save(params).getMessage().startsWith("模型关联的物理表不为空"));
        // Still five fields after the refused save, so that save left the model's definitions as
        // they were.
        assertEquals(5, service.fields(map("model", id)).getData().size());
        assertEquals("字段参数不能为空。", service.save(map("number", "it3_b")).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void saveOnATableWithRowsAppliesANewLengthAndScale() throws SQLException {
        create("it3_h", "DataTable");
        sql("insert into it3_h (fid, fentity, famount) values (1, 'E1', 2.5)");
        // Index 1 is fentity, whose length goes from 50 to 60; index 2 is famount, whose scale
        // goes from 4 to 6.
        List<Object> details = details();
        ((Map<String, Object>) details.get(1)).put("precision", 60);
        ((Map<String, Object>) details.get(2)).put("scale", 6);
        assertEquals(200, service.save(map("number", "it3_h", "details", details)).getCode());
        // The 60-character value is ten over the old length and the amount two decimals over the
        // old scale, so the insert only fits once the save applied the new sizes.
        sql("insert into it3_h (fid, fentity, famount) values (2, '" + String.join("", Collections.nCopies(60, "E")) + "', 1.123456)");
        // Reading back exactly six decimals shows the scale change reached the physical column.
        assertEquals("1.123456", DB.queryDataSet("it3", kd.bos.db.DBRoute.of("ck"), "select famount v from it3_h where fid = 2")
                .next().getString("v"));
    }

    @Test
    public void sysPrimaryKeyJoinsTheKeyValues() {
        create("it3_c", "DataTable");
        // Only primary key fields count, in definition order: fid 7 and fentity E1 join with a bar
        // to 7|E1, and the non-key famount is left out.
        assertEquals("7|E1", service.getSysPrimaryKey("it3_c", map("fid", 7L, "fentity", "E1", "famount", 1)));
        // A blank model number and an unknown one are both thrown as KDBizException rather than
        // answered with a message.
        assertThrows(KDBizException.class, () -> service.getSysPrimaryKey("", map("fid", 7L)));
        assertThrows(KDBizException.class, () -> service.getSysPrimaryKey("it3_none", map("fid", 7L)));
    }

    @Test
    public void reverseBuildsTheResourceAndModifyinfoRenamesBoth() throws SQLException {
        long id = create("it3_d", "DataTable");
        EPDMDataResponse<Map<String, Object>> res = service.iscReverse(map("model", id));
        assertEquals(200, res.getCode(), res.getMessage());
        long resId = (Long) res.getData().get("id");
        // The preset helper links model and resource both ways; the (long) unboxing throws
        // NullPointerException if a link is missing.
        assertEquals(resId, (long) DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(id)).get(id));
        assertEquals(id, (long) DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(resId)).get(resId));
        assertEquals(3, BusinessDataServiceHelper.loadSingle(resId, "epdm_dm").getDynamicObjectCollection("details").size());
        sql("alter table it3_d add column fextra int");
        // resId is boxed for assertEquals(Object, Object), so the answer's id must be a Long. The
        // same resource comes back, and the column added with plain SQL now counts as a fourth
        // model field.
        assertEquals(resId, service.iscReverse(map("model", id, "DDLCkByTable", true)).getData().get("id"));
        assertEquals(4, service.fields(map("model", id)).getData().size());

        assertEquals(200, service.modifyinfo(map("model", id, "name", "Renamed", "catalog", 201L)).getCode());
        assertEquals("Renamed", BusinessDataServiceHelper.loadSingle(resId, "epdm_dm").getString("name"));
        // After catalog id 201 is set, the resource's catalog long number is expected to read
        // epm_theme.
        assertEquals("epm_theme", BusinessDataServiceHelper.loadSingle(resId, "epdm_dm").getString("catalog.long_number"));
        assertEquals("模型参数不能为空。", service.modifyinfo(map("name", "x")).getMessage());

        create("it3_e", "DataTable");
        // Only the first model is answered for app it3; it3_e, created just before, is not in the
        // list.
        assertEquals(Collections.singletonList(id), service.iscReverseBatch(map("appid", "it3")).getData());
        assertEquals("ERROR:appid is null.", service.iscReverseBatch(map("models", Collections.singletonList(id))).getMessage());
        assertEquals("模型参数不能为空。", service.iscReverse(map("link", "ck")).getMessage());
    }

    @Test
    public void dataStructGetsAResourceAndNoTable() throws Exception {
        // the model's catalog is loaded by its id, which the host refuses when there is none
        long id = (Long) service.create(map("number", "it3_f", "type", "DataStruct", "appid", "it3", "catalog", 201L, "details", details()))
                .getData().get("id");
        // Polls up to 50 times, 100 ms apart (about five seconds), and stops as soon as the
        // resource link shows up.
        for (int i = 0; i < 50 && DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(id)).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(DataModelPresetHelper.getDataModelResMainIdMap(Collections.singletonList(id)).isEmpty());
        // Zero columns: a DataStruct model gets a resource but no physical table.
        assertEquals(0, columns("it3_f"));
    }

    @Test
    public void userDefinedTableCreateAddAndDeleteField() throws SQLException {
        MainModelDDLService ddl = (MainModelDDLService) ServiceFactory.getService("MainModelDDLService");
        EPDMDataResponse<Map<String, Object>> res = ddl.create(map("table", "t_it3_demo", "biz", "it3", "fields", Arrays.asList(
                map("field", "fid", "datatype", "bigint", "isprimary", "1"),
                map("field", "fnumber", "datatype", "varchar", "datalen", 30, "isunique", "1"))));
        // isprimary becomes the primary key clause, while isunique leaves no trace in the returned
        // statement.
        assertEquals("create table t_it3_demo (fid bigint, fnumber varchar(30), primary key (fid))", res.getData().get("sql"));
        assertEquals("fname", ddl.addField(map("table", "t_it3_demo", "biz", "it3", "field", map("field", "fname", "datatype", "varchar")))
                .getData().get("field"));
        assertEquals(3, columns("t_it3_demo"));
        assertEquals("[\"fname\"]", ddl.delField(map("table", "t_it3_demo", "biz", "it3", "field", "fname")).getData());
        assertEquals(2, columns("t_it3_demo"));

        // Table names must start with t_ and the app code, so it3_demo is refused.
        assertEquals("数据表名标准格式为：t_应用编码_XXX。", ddl.create(map("table", "it3_demo", "biz", "it3", "fields",
                Collections.singletonList(map("field", "fid", "datatype", "bigint")))).getMessage());
        assertEquals(500, ddl.create(map("table", "t_it3_demo", "biz", "it3", "fields",
                Collections.singletonList(map("field", "fid", "datatype", "bigint")))).getCode());
        // An app code other than the one in the table name is refused with 500.
        assertEquals(500, ddl.addField(map("table", "t_it3_demo", "biz", "other", "field", map("field", "fx", "datatype", "int"))).getCode());
    }

    @Test
    public void userDefinedTableDelFieldDropsTheIndexThatHoldsIt() throws SQLException {
        MainModelDDLService ddl = (MainModelDDLService) ServiceFactory.getService("MainModelDDLService");
        // forg and fperiod share the index name idx_it3_cmp_org, so both sit in one index.
        ddl.create(map("table", "t_it3_cmp", "biz", "it3", "fields", Arrays.asList(map("field", "fid", "datatype", "bigint", "isprimary", "1"),
                map("field", "forg", "datatype", "varchar", "datalen", 20, "idxname", "idx_it3_cmp_org"),
                map("field", "fperiod", "datatype", "varchar", "datalen", 10, "idxname", "idx_it3_cmp_org"))));
        // Deleting one column of that shared index still succeeds and leaves two columns.
        assertEquals(200, ddl.delField(map("table", "t_it3_cmp", "biz", "it3", "field", "fperiod")).getCode());
        assertEquals(2, columns("t_it3_cmp"));
        assertEquals(200, ddl.addField(map("table", "t_it3_cmp", "biz", "it3", "field", map("field", "fperiod", "datatype", "varchar"))).getCode());
    }

    @Test
    public void syncDimStructReplacesTheMembersOfAField() {
        long id = create("it3_g", "DataTable");
        ComputeDataService compute = (ComputeDataService) ServiceFactory.getService("ComputeDataService");
        // The dim number Entity matches fentity's fieldname, so these members belong to fentity.
        // E1 appears both as a child of E0 with aggoprt 1 and as a top-level member.
        Map<String, Object> tree = map("number", "Entity", "structs", Arrays.asList(
                map("number", "E0", "children", Arrays.asList(map("number", "E1", "aggoprt", "1"), map("number", "E2"))),
                map("number", "E1"), map("number", "E2")));
        assertEquals(200, compute.syncDimStruct(map("model", id, "dims", Collections.singletonList(tree))).get("code"));
        // Syncing the same tree twice still ends with three rows, so a sync replaces the field's
        // members instead of adding to them.
        assertEquals(200, compute.syncDimStruct(map("model", id, "dims", Collections.singletonList(tree))).get("code"));
        List<DynamicObject> rows = QueryServiceHelper.query(EpdmDbeStructEnum.getFormId(), "number,expand,aggoprt",
                new QFilter[]{new QFilter("model", "=", id)}, "number");
        assertEquals(3, rows.size());
        // Rows are ordered by number (E0, E1, E2), so index 1 is E1. A path is the parent number,
        // =, the child's aggoprt under it, !, then the member number: E0 over E1 with aggoprt 1
        // gives E0=1!E1.
        assertEquals("[\"E0=1!E1\"]", rows.get(1).getString("expand"));
        assertEquals("E0=1", rows.get(1).getString("aggoprt"));

        // One member with an empty number fails the whole sync with a message naming field
        // fentity.
        tree.put("structs", Collections.singletonList(map("number", "", "children", new ArrayList<>())));
        assertEquals("参数错误：字段fentity存在无效成员编码。",
                compute.syncDimStruct(map("model", id, "dims", Collections.singletonList(tree))).get("message"));
    }

    @Test
    public void syncDimStructKeepsAPathPerParentAndTheRowsOfEveryBatch() {
        long id = (Long) service.create(map("number", "it3_i", "type", "DataTable", "appid", "it3", "details",
                details(map("field", "faccount", "dataType", "varchar", "storagetype", "S")))).getData().get("id");
        ComputeDataService compute = (ComputeDataService) ServiceFactory.getService("ComputeDataService");
        // L 在 P1、P2 之下，各有一条全路径
        Map<String, Object> tree = map("number", "Entity", "structs", Arrays.asList(
                map("number", "R", "children", Arrays.asList(map("number", "P1", "aggoprt", "1"), map("number", "P2", "aggoprt", "1"))),
                map("number", "P1", "children", Collections.singletonList(map("number", "L", "aggoprt", "1"))),
                map("number", "P2", "children", Collections.singletonList(map("number", "L", "aggoprt", "2"))), map("number", "L")));
        assertEquals(200, compute.syncDimStruct(map("model", id, "dims", Collections.singletonList(tree))).get("code"));
        DynamicObject leaf = QueryServiceHelper.queryOne(EpdmDbeStructEnum.getFormId(), "expand",
                new QFilter[]{new QFilter("model", "=", id).and("number", "=", "L")});
        // R over P1 with 1 and P1 over L with 1 gives R=1!P1=1!L; R over P2 with 1 and P2 over L
        // with 2 gives R=1!P2=2!L. The TreeSet sorts and dedupes, so stored order does not matter.
        assertEquals(Arrays.asList("R=1!P1=1!L", "R=1!P2=2!L"), new ArrayList<>(new TreeSet<>(JSON.parseArray(leaf.getString("expand"), String.class))));

        // 超过 1000 个成员分批保存，后一批不删前一批保存的另一字段的同编码成员
        List<Object> members = new ArrayList<>();
        // 1001 members is one more than 1000, so Entity is saved in two batches.
        for (int i = 0; i < 1001; i++) {
            members.add(map("number", "E" + i));
        }
        assertEquals(200, compute.syncDimStruct(map("model", id, "dims", Arrays.asList(map("number", "Entity", "structs", members),
                map("number", "Account", "structs", Collections.singletonList(map("number", "E5")))))).get("code"));
        // Filtering on field keeps the Account E5 out of the count, so the result is 1 only if the
        // fentity E5 row survived and was not duplicated.
        assertEquals(1, QueryServiceHelper.query(EpdmDbeStructEnum.getFormId(), "id", new QFilter[]{new QFilter("model", "=", id)
                .and("number", "=", "E5").and("field", "=", "fentity")}).size());
    }
}
