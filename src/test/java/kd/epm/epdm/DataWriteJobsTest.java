/*
 * Tests the data-model create, update and delete service on table t_i5_sales, which it reaches
 * through the i5db database link. Each write first obtains a CUD id from a request that fixes the
 * model, app, action and filters, then passes that id together with rows or a set map to create,
 * update or delete. OpenAPI variants build their own task from plain parameters, and multi-request
 * calls pair payloads with requests by pkey. Expression batches, dimension derivation with trace
 * records, the creator-only permission check and request validation are also covered. Tests use
 * separate fid ranges so they can share the one table without clashing.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMDimDerivationRule;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMRuleFilter;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epdm.mservice.DataModelCUDService;
import kd.epm.epdm.mservice.DimDerivationService;
import kd.epm.epdm.servicehelper.ServiceFactory;

public class DataWriteJobsTest {

    /**
     * The route name matches both the seeded dblink number and the main model's databaselink, so
     * the service writes into the table created here.
     */
    private static final DBRoute DB_I5 = DBRoute.of("i5db");

    private static final DataModelCUDService CUD = (DataModelCUDService) ServiceFactory.getService("DataModelCUDService");

    @BeforeAll
    public static void seed() {
        DB.execute(DB_I5, "create table t_i5_sales (fid bigint primary key, fentity varchar(50), faccount varchar(50), famount decimal(18,2))", null);
        // Main model 95001 maps to the table, and data model 95501 records creator 1 for the
        // permission test. The preset fields list the table's four columns. Biz model 95101 has an
        // Account dimension whose none member is "None", which derivation treats as empty.
        OrmStore.seed(JSON.parseObject("{\"epbs_dblink\":[{\"number\":\"i5db\",\"name\":\"i5\"}],"
                + "\"epdm_dm_main\":[{\"id\":95001,\"number\":\"i5_sales\",\"table\":\"t_i5_sales\",\"databaselink\":\"i5db\"}],"
                + "\"epdm_dm\":[{\"id\":95501,\"number\":\"i5_sales\",\"creator\":1}],"
                + "\"epdm_dm_preset\":[{\"mainmodel\":95001,\"field\":\"fid\",\"datamodel\":95501},{\"mainmodel\":95001,\"field\":\"fentity\"},"
                + "{\"mainmodel\":95001,\"field\":\"faccount\"},{\"mainmodel\":95001,\"field\":\"famount\"}],"
                + "\"epbs_bizmodel\":[{\"id\":95101,\"model\":95201,\"cube\":\"I5\",\"dims\":[{\"number\":\"Account\",\"dimension\":95301}]}],"
                + "\"epbs_dimension\":[{\"id\":95301,\"model\":95201,\"number\":\"Account\",\"nonemember\":\"None\"}]}"));
    }

    /**
     * The model is given as the main model id in string form, and the action is a single letter:
     * C, U or D.
     */
    private static EPDMCUDRequest request(String action, EPDMFilter... filters) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setModel("95001");
        request.setApp("i5");
        request.setAction(action);
        request.setFilters(Arrays.asList(filters));
        return request;
    }

    private static Map<String, Object> row(long fid, String entity, String account, int amount) {
        Map<String, Object> row = new HashMap<>();
        row.put("fid", fid);
        row.put("fentity", entity);
        row.put("faccount", account);
        row.put("famount", amount);
        return row;
    }

    /**
     * Each payload carries the CUD id plus one key. Delete needs no data, so it passes a dummy key
     * with null.
     */
    private static Map<String, Object> params(Object cudId, String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put("CUDid", cudId);
        params.put(key, value);
        return params;
    }

    /**
     * The pkey ties each payload to the request with the same pkey in a multi-request call.
     */
    private static Map<String, Object> pkey(Map<String, Object> params, String pkey) {
        params.put("pkey", pkey);
        return params;
    }

    /**
     * Asserting 200 here means any later failure comes from the write itself, not from task
     * creation.
     */
    private static Object cudId(EPDMCUDRequest request) {
        EPDMDataResponse<Map<String, Object>> res = CUD.createCUDid(request);
        assertEquals(200, res.getCode(), res.getMessage());
        return res.getData().get("CUDid");
    }

    /**
     * Each query must alias its single selected column as v.
     */
    private static List<String> read(String sql) {
        List<String> values = new ArrayList<>();
        DataSet ds = DB.queryDataSet("test", DB_I5, sql);
        while (ds.hasNext()) {
            values.add(ds.next().getString("v"));
        }
        return values;
    }

    @Test
    public void createThenUpdateThenDeleteWithTheirTasks() {
        Object id = cudId(request("C"));
        // Three rows are created. The two update filters are combined, so fid 102..109 matches 102
        // and 103 and the count is 2. Deleting 103 then leaves 101:A and 102:B.
        EPDMDataResponse<Map<String, Object>> res = CUD.create(params(id, "rows", Arrays.asList(row(101, "E1", "A", 1), row(102, "E1", "A", 2), row(103, "E2", "A", 3))));
        assertEquals(3, res.getData().get("count"), res.getMessage());

        id = cudId(request("U", new EPDMFilter("fid", ">=", 102L), new EPDMFilter("fid", "<=", 109L)));
        res = CUD.update(params(id, "row", Collections.singletonMap("faccount", "B")));
        assertEquals(2, res.getData().get("count"), res.getMessage());

        id = cudId(request("D", new EPDMFilter("fid", "=", 103L)));
        assertEquals(1, CUD.delete(params(id, "x", null)).getData().get("count"));
        assertEquals(Arrays.asList("101:A", "102:B"), read("select fid || ':' || faccount v from t_i5_sales where fid between 101 and 109 order by fid"));
    }

    @Test
    public void openApiCallsMakeTheirOwnTask() {
        // The same map is reused across the three calls, so CUDid is cleared before each one and
        // every OpenAPI call builds its task from model, app and action. The filters added for the
        // update stay in the map, so the delete removes fid 201.
        Map<String, Object> params = params(null, "rows", Collections.singletonList(row(201, "E1", "A", 1)));
        params.remove("CUDid");
        params.put("model", 95001L);
        params.put("app", "i5");
        params.put("action", "C");
        assertEquals(200, CUD.createOpenAPI(params).getCode());
        params.remove("CUDid");
        params.put("action", "U");
        params.put("row", Collections.singletonMap("famount", 9));
        params.put("filters", Collections.singletonList(new EPDMFilter("fid", "=", 201L)));
        assertEquals(1, CUD.updateOpenAPI(params).getData().get("count"));
        // The decimal(18,2) column reads back 9 as "9.00".
        assertEquals(Collections.singletonList("9.00"), read("select famount v from t_i5_sales where fid = 201"));
        params.remove("CUDid");
        params.put("action", "D");
        assertEquals(1, CUD.deleteOpenAPI(params).getData().get("count"));
    }

    @Test
    public void actionMultRunsEachRequestByItsPkey() {
        // The three requests are registered under one CUD id with pkeys c, u and d. Results come
        // back in payload order with counts 2, 1 and 1. Fid 301 is updated to M and 302 is
        // deleted, so only M remains in range.
        EPDMCUDRequest c = request("C");
        c.setPkey("c");
        EPDMCUDRequest u = request("U", new EPDMFilter("fid", "=", 301L));
        u.setPkey("u");
        EPDMCUDRequest d = request("D", new EPDMFilter("fid", "=", 302L));
        d.setPkey("d");
        Object id = CUD.createMultCUDid(Arrays.asList(c, u, d)).getData().get("CUDid");
        EPDMDataResponse<List<Map<String, Object>>> res = CUD.actionMult(Arrays.asList(
                pkey(params(id, "rows", Arrays.asList(row(301, "E1", "A", 1), row(302, "E1", "A", 2))), "c"),
                pkey(params(id, "row", Collections.singletonMap("faccount", "M")), "u"), pkey(params(id, "x", null), "d")));
        assertEquals(200, res.getCode(), res.getMessage());
        assertEquals("[{\"count\":2,\"pkey\":\"c\"},{\"count\":1,\"pkey\":\"u\"},{\"count\":1,\"pkey\":\"d\"}]",
                JSON.toJSONString(res.getData()));
        assertEquals(Collections.singletonList("M"), read("select faccount v from t_i5_sales where fid between 301 and 309"));
    }

    @Test
    public void updateMultRunsRawAndVarExpressesAsBatches() {
        // A type 1 batch either embeds its literal in the expression or binds ? placeholders from
        // vars. The two batches each hit one row, giving 2.
        CUD.create(params(cudId(request("C")), "rows", Arrays.asList(row(401, "E1", "A", 1), row(402, "E2", "A", 2))));
        EPDMBatchParam raw = new EPDMBatchParam();
        raw.setType(1);
        raw.setExpress("fid = 401");
        raw.setSets(Collections.singletonMap("faccount", "R"));
        EPDMBatchParam var = new EPDMBatchParam();
        var.setType(1);
        var.setExpress("fid = ?");
        var.setVars(new Object[]{402L});
        var.setSets(Collections.singletonMap("faccount", "V"));
        long cudId = (Long) cudId(request("U"));
        EPDMDataResponse<Map<String, Object>> res = CUD.updateMult(cudId, Arrays.asList(raw, var));
        assertEquals(2, res.getData().get("count"), res.getMessage());
        assertEquals(Arrays.asList("R", "V"), read("select faccount v from t_i5_sales where fid in (401, 402) order by fid"));

        // 条件里的常量作为参数，子查询与非列的键被拒绝；置空的列与无条件的插入照常执行
        raw.setExpress("fentity = 'E1' and fid in (401, 499)");
        // The new expression matches only 401, because 499 does not exist, and sets its account to
        // null. The act-C batch with no expression inserts 403, so the combined count is again 2.
        raw.setSets(Collections.singletonMap("faccount", null));
        EPDMBatchParam insert = new EPDMBatchParam();
        insert.setAct("C");
        insert.setSets(row(403, "E3", "C", 3));
        assertEquals(2, CUD.updateMult(cudId, Arrays.asList(raw, insert)).getData().get("count"));
        // A subquery in the expression is refused with the message naming "select" as an unknown
        // field. A set key that holds more than a column name is refused with code 1001, and
        // neither call changes 402.
        var.setExpress("fid = ? or fid in (select fid from t_i5_sales)");
        assertEquals("字段select在表t_i5_sales中不存在。", CUD.updateMult(cudId, Collections.singletonList(var)).getMessage());
        var.setExpress("fid = ?");
        var.setSets(Collections.singletonMap("faccount = 'X', famount", 0));
        assertEquals(1001, CUD.updateMult(cudId, Collections.singletonList(var)).getCode());
        assertEquals(Arrays.asList("401:null", "402:V", "403:C"),
                read("select fid || ':' || coalesce(faccount, 'null') v from t_i5_sales where fid between 401 and 409 order by fid"));
    }

    @Test
    public void derivationForRdsWritesTheRuleValuesAndTraces() {
        CUD.create(params(cudId(request("C")), "rows", Arrays.asList(row(501, "E1", null, 1), row(502, "E2", "None", 200),
                row(503, "E2", null, 5), row(504, "E1", "K", 1))));
        // Rules are scoped to fid >= 501. E1 rows derive A100; E2 rows derive A200 only when
        // famount > 100. In the expected results, 501 (null) becomes A100 and 502 (the none
        // member, amount 200) becomes A200. 503 stays null because 5 fails the condition, and 504
        // keeps K, so only empty or none-member values are overwritten. Two rows change, which
        // matches the two trace records for rule 95401.
        EPDMDimDerivationRule scope = new EPDMDimDerivationRule();
        scope.setFilter(new EPDMFilter("fid", ">=", 501L));
        EPDMRuleFilter e1 = new EPDMRuleFilter();
        e1.setIns(Collections.singletonMap("Entity", Collections.singletonList("E1")));
        e1.setValue("A100");
        EPDMRuleFilter e2 = new EPDMRuleFilter();
        e2.setIns(Collections.singletonMap("Entity", Collections.singletonList("E2")));
        e2.setCondition("famount > 100");
        e2.setValue("A200");
        Map<String, Object> params = new HashMap<>();
        params.put("fieldNumber", "Account");
        params.put("model", 95001L);
        params.put("bizmodel", 95101L);
        params.put("modelId", 95201L);
        params.put("ruleId", 95401L);
        params.put("dataType", "varchar");
        params.put("updateSet", "1");
        DimDerivationService service = (DimDerivationService) ServiceFactory.getService("DimDerivationService");
        EPDMDataResponse<List<Map<String, Object>>> res = service.derivationForRDS(scope, Arrays.asList(e1, e2), params);
        assertEquals(200, res.getCode(), res.getMessage());
        assertEquals(Arrays.asList("501:A100", "502:A200", "503:null", "504:K"),
                read("select fid || ':' || coalesce(faccount, 'null') v from t_i5_sales where fid between 501 and 509 order by fid"));
        assertEquals(2, QueryServiceHelper.query("epbs_datatrace", "id", new QFilter("rule", "=", 95401L).toArray()).size());
        // Without modelId the call returns a validation message instead of deriving.
        params.remove("modelId");
        assertEquals("体系ID不能为空。", service.derivationForRDS(scope, Arrays.asList(e1, e2), params).getMessage());

        // 每满 1000 行先更新一批，每批都留在结果里
        List<Object[]> rows = new ArrayList<>();
        // This inserts fids 10001..11001, 1001 rows with no account. They need one full batch of
        // 1000 plus a batch of 1, so summing the per-batch id sets gives 1001 only if every batch
        // is kept.
        for (long fid = 10001; fid <= 11001; fid++) {
            rows.add(new Object[]{fid, "E9"});
        }
        DB.executeBatch(DB_I5, "insert into t_i5_sales (fid, fentity) values (?, ?)", rows);
        scope.setFilter(new EPDMFilter("fid", ">=", 10001L));
        e1.setIns(Collections.singletonMap("Entity", Collections.singletonList("E9")));
        params.put("modelId", 95201L);
        res = service.derivationForRDS(scope, Collections.singletonList(e1), params);
        assertEquals(1001, res.getData().stream().mapToInt(m -> ((Set<?>) m.get("faccount:A100")).size()).sum());
        assertEquals(Collections.singletonList("1001"), read("select count(1) v from t_i5_sales where faccount = 'A100' and fid >= 10001"));
    }

    @Test
    public void checkModelPermissionPassesOnlyTheCreator() {
        // As the default user the check passes. Running as user 2, who did not create the model,
        // it throws; the finally block clears the property so later tests run as the default user
        // again.
        Map<String, Object> params = Collections.singletonMap("model", 95001L);
        assertTrue(CUD.checkModelPermission(params));
        System.setProperty("kd.user.id", "2");
        try {
            assertEquals("无模型数据操作权限，请联系管理员进行授权。",
                    assertThrows(EpbsDBException.class, () -> CUD.checkModelPermission(params)).getMessage());
        } finally {
            System.clearProperty("kd.user.id");
        }
    }

    @Test
    public void requestsAndTasksAreChecked() {
        // Action X is unsupported, and a 51-character app is refused with code 1001. A D task used
        // for a create, an unknown column and a payload without pkey in a multi-request call each
        // fail with their own message.
        EPDMCUDRequest request = request("X");
        assertEquals("服务不支持操作类型X。", CUD.createCUDid(request).getMessage());
        request.setAction("C");
        request.setApp(String.join("", Collections.nCopies(51, "a")));
        assertEquals(1001, CUD.createCUDid(request).getCode());
        Object id = cudId(request("D"));
        assertEquals("传入的操作类型D与实际操作不符。", CUD.create(params(id, "rows", Collections.singletonList(row(601, "E", "A", 1)))).getMessage());
        id = cudId(request("C"));
        assertEquals("字段fnone在表t_i5_sales中不存在。", CUD.create(params(id, "rows", Collections.singletonList(Collections.singletonMap("fnone", 1)))).getMessage());
        assertTrue(CUD.actionMult(Collections.singletonList(params(id, "rows", null))).getMessage().contains("不存在参数建pkey"));
        // An unknown model number still yields a CUD id, since the helper asserts 200; the missing
        // model is reported only when the write runs. An empty permission map throws.
        request = request("C");
        request.setModel("no_such_model");
        id = cudId(request);
        assertEquals("不存在编码为no_such_model的数据模型。", CUD.create(params(id, "rows", Collections.singletonList(row(602, "E", "A", 1)))).getMessage());
        assertThrows(EpbsDBException.class, () -> CUD.checkModelPermission(new HashMap<>()));
    }
}
