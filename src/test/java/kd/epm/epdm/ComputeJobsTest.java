/*
 * Runs the compute, stream query, merged model and quota services end to end on one seeded data
 * set. The seed creates a seven-row cube table, a two-row data model table on a separate link, and
 * model, link and quota records. Each case reads numbers from that seed, so changing the seed
 * changes the expected counts and sums. The last case checks the messages returned or thrown for
 * bad input.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epdm.mservice.ComputeService;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.mservice.MDDQueryService;
import kd.epm.epdm.mservice.MainModelService;
import kd.epm.epdm.mservice.QuotaMService;
import kd.epm.epdm.mservice.UnionModelConvertService;
import kd.epm.epdm.servicehelper.ServiceFactory;

public class ComputeJobsTest {

    /**
     * Fixed ids shared by the seed and the assertions: cube model, business model and data model.
     */
    private static final long MODEL = 6601L, BIZ = 6602L, DM = 6603L;

    /**
     * Query job for the cube asking for two fields, used by both job cases.
     */
    private static final String QUERY_JSON = "{\"modelId\":6601,\"cube\":\"i6_cube\",\"param\":{\"fields\":[\"fentity\",\"famount\"]}}";

    /**
     * Seeds everything once for the class; the cases only read.
     */
    @BeforeAll
    public static void seed() {
        DBRoute route = EPDMConstant.getDBRoute();
        DB.execute(route, "create table i6_cube (fentity varchar(20), faccount varchar(20), famount decimal(10,2))", null);
        List<Object[]> rows = new ArrayList<>();
        // Rows 1 to 7: odd i gives E1, even gives E2, account A plus i, amount i times 10, so E1
        // holds 10+30+50+70=160 and E2 holds 20+40+60=120.
        for (int i = 1; i <= 7; i++) {
            rows.add(new Object[]{i % 2 == 0 ? "E2" : "E1", "A" + i, i * 10});
        }
        DB.executeBatch(route, "insert into i6_cube values (?, ?, ?)", rows);
        // The data model table lives on the i6link route, not the epdm route, holding one E1 row
        // and one E3 row.
        DB.execute(DBRoute.of("i6link"), "create table i6_dmtab (fentity varchar(20), fnote varchar(20))", null);
        DB.execute(DBRoute.of("i6link"), "insert into i6_dmtab values ('E1', 'n1'), ('E3', 'n3')", null);
        save("epbs_bizmodel", "id", BIZ, "model", MODEL, "cube", "i6_cube");
        save("epbs_dblink", "number", "i6link", "name", "i6link");
        save("epdm_dm_main", "id", DM, "number", "i6_dm", "name", "i6", "table", "i6_dmtab", "databaselink", "i6link");
        // Preset rows give the data model its two fields fentity and fnote.
        save("epdm_dm_preset", "mainmodel", DM, "field", "fentity");
        save("epdm_dm_preset", "mainmodel", DM, "field", "fnote");
        // One quota per source type: SQL over the cube, Olap filtered to E2, and data model over
        // i6_dm.
        save("epdm_quota", "id", 6611L, "quotatype", "SQL", "detail", "{\"sql\":\"select fentity, sum(famount) amt from i6_cube group by fentity order by fentity\"}");
        save("epdm_quota", "id", 6612L, "quotatype", "Olap", "detail", "{\"model\":6601,\"cube\":\"i6_cube\",\"filters\":{\"fentity\":[\"E2\"]}}");
        save("epdm_quota", "id", 6613L, "quotatype", "DataModel", "detail", "{\"model\":\"6603\",\"fields\":[\"fentity\"]}");
    }

    /**
     * Builds and saves one record from alternating property names and values.
     */
    private static void save(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static <T> T service(String name) {
        return (T) ServiceFactory.getService(name);
    }

    /**
     * Builds a parameter map from alternating keys and values.
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * A created job only runs on submit, and the rows come back under the cube name.
     */
    @Test
    public void createThenSubmitRunsTheQueryJob() {
        ComputeService compute = service("ComputeService");
        Map<String, Object> created = compute.create(params("json", QUERY_JSON, "jobType", "QUERY", "sourceApp", "epdm"));
        assertEquals(200, created.get("code"));
        Long taskId = ((Number) created.get("taskId")).longValue();
        Map<String, Object> submitted = compute.submit(params("taskId", taskId));
        assertEquals(200, submitted.get("code"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) submitted.get("data")).get("i6_cube");
        // All seven cube rows come back, with columns in the requested field order.
        assertEquals(7, rows.size());
        assertEquals(Arrays.asList("fentity", "famount"), new ArrayList<>(rows.get(0).keySet()));
    }

    /**
     * A rule job is created and run in one call, so the seven rows come back at once.
     */
    @Test
    public void createAndSubmitRuleRunsAtOnceAndTestStartAnswersNull() {
        ComputeService compute = service("ComputeService");
        Map<String, Object> result = compute.createAndSubmitRule(params("json", QUERY_JSON, "jobType", "QUERY", "ruleJobType", 1));
        assertEquals(200, result.get("code"));
        assertEquals(7, ((Map<String, List<?>>) result.get("data")).get("i6_cube").size());
        // testStart with no parameters returns null.
        assertNull(compute.testStart(params()));
    }

    /**
     * Streaming seven rows in packs of three returns 3, 3 then 1 with hasNext false on the last,
     * and a closed session is refused.
     */
    @Test
    public void streamInPacksUntilDoneThenClosedSessionIsRefused() {
        MDDQueryService mdd = service("MDDQueryService");
        MDDQueryParam param = new MDDQueryParam();
        Long session = mdd.connect("i6_cube", MODEL, param);
        List<Integer> packs = new ArrayList<>();
        MDDStreamData data;
        do {
            data = mdd.queryStream(session, 3).getData();
            packs.add(data.getRows().size());
        } while (data.isHasNext());
        assertEquals(Arrays.asList(3, 3, 1), packs);
        mdd.close(session);
        EPDMDataResponse<MDDStreamData> closed = mdd.queryStream(session, 3);
        assertEquals(500, closed.getCode());
        // A closed session gets code 500 with its id in the message.
        assertEquals("会话ID" + session + "已经失效，请重新连接。", closed.getMessage());
    }

    /**
     * Filtering on E1 keeps the odd rows, so the accounts are A1, A3, A5 and A7.
     */
    @Test
    public void queryWithR2CAnswersTheFilteredRows() {
        MDDQueryService mdd = service("MDDQueryService");
        MDDQueryParam param = new MDDQueryParam();
        param.setFilters(Collections.singletonMap("fentity", Collections.singletonList("E1")));
        EPDMDataResponse<DataSet> response = mdd.queryWithR2C(MODEL, BIZ, param);
        assertEquals(200, response.getCode());
        List<String> accounts = new ArrayList<>();
        response.getData().forEachRemaining(row -> accounts.add(row.getString("faccount")));
        assertEquals(Arrays.asList("A1", "A3", "A5", "A7"), accounts);
    }

    /**
     * A data model and a business model are joined into one merged model, which is then queried
     * with a custom where clause.
     */
    @Test
    public void emrUnionModelIsConvertedAndQueriedWithCustomWhere() {
        MainModelService main = service("MainModelService");
        assertTrue(main.saveUnionModelFromEmr(DM, BIZ).getData());
        UnionModelConvertService union = service("UnionModelConvertService");
        // The ${dm} placeholder is filled from the variables JSON, here with 6603.
        String def = "{\"sources\":[{\"datamodel\":${dm}},{\"bizmodel\":6602}]}";
        EPDMDataResponse<String> converted = union.unionModelConvert(def, "{\"dm\":6603}");
        assertEquals(200, converted.getCode());
        Map<String, Object> envs = JSON.parseObject(converted.getData());
        // Sources are keyed by number in definition order, data model first.
        assertEquals(Arrays.asList("i6_dm", "i6_cube"), new ArrayList<>(envs.keySet()));

        // The merged model is stored under the two source numbers joined by an underscore.
        DynamicObject comb = kd.bos.servicehelper.QueryServiceHelper.queryOne("epdm_dm", "id",
                new kd.bos.orm.query.QFilter("number", "=", "i6_dm_i6_cube").toArray());
        Map<String, FuncEnv> funcEnvs = union.getFuncEnv(String.valueOf(comb.getLong("id"))).getData();
        // The data model source keeps its own link as its database.
        assertEquals("i6link", funcEnvs.get("i6_dm").db);

        EPDMDataRequest request = new EPDMDataRequest();
        request.setModel(String.valueOf(comb.getLong("id")));
        request.setApp("epdm");
        request.setCustomWhere("where fentity = 'E1'");
        List<Map<String, Object>> rows = ((DataModelService) service("DataModelService")).getQueryStatus(request).getData();
        // Five rows: one E1 row from the data model table plus four E1 rows from the cube, with
        // the data model's columns before the cube's.
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("fentity", "fnote", "faccount", "famount"), new ArrayList<>(rows.get(0).keySet()));
    }

    /**
     * Each quota type is read through the same service by id.
     */
    @Test
    public void quotaOfEachTypeAnswersItsRows() {
        QuotaMService quota = service("QuotaMService");
        List<Map<String, Object>> sql = quota.queryData(params("id", 6611L));
        assertEquals(2, sql.size());
        // The first grouped row is E1 with amount 160, compared as BigDecimal so scale does not
        // matter.
        assertEquals(0, new java.math.BigDecimal("160").compareTo((java.math.BigDecimal) sql.get(0).get("amt")));
        // The Olap quota filtered to E2 gets the three even rows.
        assertEquals(3, quota.queryData(params("id", 6612L)).size());
        // The data model quota reads both rows of i6_dmtab.
        assertEquals(2, quota.queryData(params("id", 6613L)).size());
        // An unknown quota id throws instead of returning an empty list.
        assertEquals("传入的查询参数id值无效。", assertThrows(KDBizException.class, () -> quota.queryData(params("id", 6699L))).getMessage());
    }

    /**
     * Bad input is answered with messages: some come back in the response, others are thrown.
     */
    @Test
    public void mistakesAreAnsweredWithTheirMessages() {
        ComputeService compute = service("ComputeService");
        assertEquals("计算任务6698不存在。", compute.submit(params("taskId", 6698L)).get("message"));
        assertEquals("不支持的计算任务类型CALC。", compute.create(params("json", QUERY_JSON, "jobType", "CALC")).get("message"));
        // Without ruleJobType the rule job type counts as 0 and is thrown, not returned.
        assertEquals("不支持的规则任务类型0。", assertThrows(KDBizException.class,
                () -> compute.createAndSubmitRule(params("json", QUERY_JSON, "jobType", "QUERY"))).getMessage());
        MDDQueryService mdd = service("MDDQueryService");
        assertEquals("业务模型6699不存在。", mdd.queryWithR2C(MODEL, 6699L, new MDDQueryParam()).getMessage());
        assertThrows(KDBizException.class, () -> mdd.connect("no_cube", MODEL, new MDDQueryParam()));
        // 查询失败时打开的连接随即关闭
        MDDQueryParam noField = new MDDQueryParam();
        noField.setFields(Collections.singletonList("fnone"));
        // Counts the database sessions before and after the failing connect on the unknown field
        // fnone; the two counts must be equal.
        long sessions = DB.queryDataSet("test", EPDMConstant.getDBRoute(), "select count(1) n from information_schema.sessions").next().getLong("n");
        assertThrows(KDBizException.class, () -> mdd.connect("i6_cube", MODEL, noField));
        assertEquals(sessions, DB.queryDataSet("test", EPDMConstant.getDBRoute(), "select count(1) n from information_schema.sessions").next().getLong("n"));
        UnionModelConvertService union = service("UnionModelConvertService");
        // A placeholder missing from the variables is reported by name.
        assertEquals("变量dm未配置。", union.unionModelConvert("{\"sources\":[{\"datamodel\":${dm}}]}", "{}").getMessage());
        // A non-numeric merged model id is reported as model 0.
        assertEquals("融合模型0不存在。", union.getFuncEnv("abc").getMessage());
        // An unknown business model makes the union save return false rather than throw.
        assertFalse(((MainModelService) service("MainModelService")).saveUnionModelFromEmr(DM, 6699L).getData());
    }
}
