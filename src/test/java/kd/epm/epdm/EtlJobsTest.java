/*
 * Tests the ETL task service and its callback service by dispatching calls with argument arrays.
 * The seed holds a variable Acc97 with value 1001 and model M97 with Entity, Year and Period
 * dimensions. It also holds a biz model with four dimensions, a deployed task ETL97D with filters,
 * mappings and a fixed Entity default, a draft task ETL97R, and a run record for 97701. Tests
 * create tasks, start runs whose parameters merge with the task's filters, and submit execution
 * records built from those parameters. Others publish batch messages and poll for their records,
 * build trace forms from batch results, and feed start and end events to the callback.
 */
package kd.epm.epdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class EtlJobsTest {

    @BeforeAll
    public static void seed() {
        // The JSON is written with single quotes and turned into double quotes before parsing, so
        // no seeded value may contain a quote character. Task 97501 carries filters FY2024, M01
        // and variable Acc97.
        OrmStore.seed(JSON.parseObject(("{'epdm_etl_var':[{'id':97101,'number':'Acc97','value':'1001'}],"
                + "'epbs_model':[{'id':97201,'number':'M97'}],"
                + "'epbs_dimension':[{'id':97301,'model':97201,'type':'Entity'},{'id':97302,'model':97201,'type':'Year'},"
                + "{'id':97303,'model':97201,'type':'Period'}],"
                + "'epbs_bizmodel':[{'id':97401,'model':97201,'number':'BM97','dims':[{'number':'Entity','dimension':97301},"
                + "{'number':'Year','dimension':97302},{'number':'Period','dimension':97303},{'number':'Account','dimension':97304}]}],"
                + "'epdm_etl_task':[{'id':97501,'number':'ETL97D','status':'1','apptar':'epm','modeltar':{'id':97201,'number':'M97'},"
                + "'bizmodeltarid':97401,'filters':[{'filter_column':'fyear_eq','filter_value':'FY2024'},{'filter_column':'fperiod_eq','filter_value':'M01'},"
                + "{'filter_column':'faccount_in','vars_basedata':[{'fbasedataid':{'id':97101,'number':'Acc97','value':'1001'}}]}],"
                + "'mapping_entries':[{'src_column':'fyear','tar_column':'Year','mappedtype':'dimmap'},"
                + "{'src_column':'fperiod','tar_column':'Period','mappedtype':'dimmap'},{'src_column':'faccount','tar_column':'Account','mappedtype':'dimmap'},"
                + "{'src_column':'','tar_column':'Entity','mappedtype':'targetdefault','fixed_value':'E01'}]},"
                + "{'id':97502,'number':'ETL97R','status':'0'}],"
                + "'iscx_run':[{'id':97701,'task':97501}]}").replace('\'', '"')));
    }

    /**
     * Every call goes through the dispatch helper, passing its arguments as one array to the named
     * service method.
     */
    private static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("epm", "epdm", service, method, args);
    }

    /**
     * Only number and sourcetype vary between tests; the other fields are the minimum a create
     * needs.
     */
    private static Map<String, Object> task(String number, String sourceType) {
        Map<String, Object> task = new HashMap<>();
        task.put("number", number);
        task.put("name", "t");
        task.put("sourcetype", sourceType);
        task.put("tartype", "other");
        return task;
    }

    @Test
    public void createEtlTaskSavesDraftWithEntriesAndReferences() {
        // The model is given by id and the variable by number. The saved task is a draft (status
        // "0"), and both references resolve to their records, M97 and Acc97.
        Map<String, Object> task = task("ETL97NEW", "table");
        task.put("modeltar", 97201L);
        task.put("filters", Arrays.asList(JSON.parseObject("{\"filter_column\":\"faccount_in\",\"vars_basedata\":[\"Acc97\"]}")));
        task.put("mapping_entries", Arrays.asList(JSON.parseObject("{\"src_column\":\"fyear\",\"tar_column\":\"Year\",\"mappedtype\":\"dimmap\"}")));
        EPDMDataResponse<?> res = (EPDMDataResponse<?>) call("EtlTaskMsService", "createEtlTask", task);
        assertEquals(200, res.getCode());
        DynamicObject saved = QueryServiceHelper.queryOne("epdm_etl_task", "*", new QFilter("id", "=", res.getData()).toArray());
        assertEquals("0", saved.getString("status"));
        assertEquals("M97", saved.getString("modeltar.number"));
        assertEquals("Acc97", saved.getDynamicObjectCollection("filters").get(0).getDynamicObjectCollection("vars_basedata").get(0)
                .getString("fbasedataid.number"));
        assertEquals("Year", saved.getDynamicObjectCollection("mapping_entries").get(0).getString("tar_column"));
    }

    @Test
    public void createEtlTaskRefusesBadNumbersAndTypes() {
        // This first call makes ETL97DUP exist, so the loop's first case is a duplicate. The
        // second number has 17 characters, one more than the limit in the message, and the third
        // uses the unsupported file source type. Each case gets 400 with its message.
        call("EtlTaskMsService", "createEtlTask", task("ETL97DUP", "table"));
        for (Object[] c : new Object[][]{{"ETL97DUP", "table", "编码为ETL97DUP的采集任务已经存在。"},
                {"ETL97NEW890ABCDEF", "table", "采集任务编码长度不能超过16。"}, {"ETL97F", "file", "不支持新增来源类型为file的采集任务。"}}) {
            EPDMDataResponse<?> res = (EPDMDataResponse<?>) call("EtlTaskMsService", "createEtlTask", task((String) c[0], (String) c[1]));
            assertEquals(400, res.getCode());
            assertEquals(c[2], res.getMessage());
        }
    }

    private static List<Map<String, Object>> runningParams(long deployId) {
        DynamicObject status = QueryServiceHelper.queryOne("epdm_etl_running_status", "*", new QFilter("deployid", "=", deployId).toArray());
        // The running status for a deploy id stores its parameters as a JSON array text.
        return (List) JSON.parseArray(status.getString("runningparam"));
    }

    @Test
    public void runningEtlTaskStartsRunAndRecordsParameters() {
        // Only fperiod_eq is passed. The recorded list keeps the task's filter order: FY2024 from
        // the task, M05 from the override, and Acc97 with its stored value 1001. The run record
        // itself keeps only the passed parameters.
        List<Map<String, Object>> params = Arrays.asList(JSON.parseObject("{\"number\":\"fperiod_eq\",\"value\":\"M05\"}"));
        EPDMDataResponse<?> res = (EPDMDataResponse<?>) call("EtlTaskMsService", "runningEtlTask", 97501L, params);
        assertEquals(200, res.getCode());
        long deployId = (Long) res.getData();
        assertEquals("[fyear_eq=FY2024, fperiod_eq=M05, Acc97=1001]", runningParams(deployId).stream()
                .map(p -> p.get("number") + "=" + p.get("value")).collect(Collectors.toList()).toString());
        DynamicObject run = QueryServiceHelper.queryOne("iscx_run", "*", new QFilter("id", "=", deployId).toArray());
        assertEquals(97501L, run.getLong("task"));
        assertEquals("{\"fperiod_eq\":\"M05\"}", run.getString("params"));
    }

    @Test
    public void runningEtlTask2TakesParametersAsMap() {
        // A map overrides the variable by its number. Entry 2 is Acc97 because it follows the two
        // filter entries.
        EPDMDataResponse<?> res = (EPDMDataResponse<?>) call("EtlTaskMsService", "runningEtlTask2", 97501L,
                Collections.singletonMap("Acc97", "1002,1003"), "web");
        assertEquals(200, res.getCode());
        assertEquals("1002,1003", runningParams((Long) res.getData()).get(2).get("value"));
    }

    @Test
    public void runningRefusesDraftTask() {
        // Both run methods refuse the draft task with the same message.
        String draft = "采集任务状态为草稿，请先部署。";
        assertEquals(draft, ((EPDMDataResponse<?>) call("EtlTaskMsService", "runningEtlTask", 97502L, new ArrayList<>())).getMessage());
        assertEquals(draft, ((EPDMDataResponse<?>) call("EtlTaskMsService", "runningEtlTask2", 97502L, new HashMap<>(), "")).getMessage());
    }

    @Test
    public void submitDITaskRecordsExecuteWithRunningParameters() {
        // The execution record is linked to the scheme with the task's number and to biz model
        // 97401. Entity comes from the fixed default E01, Year from the task filter, Period from
        // the run's M03, and Account from the comma list split into 1001 and 1002.
        Map<String, Object> run = new HashMap<>();
        run.put("fperiod_eq", "M03");
        run.put("Acc97", "1001,1002");
        Object deployId = ((EPDMDataResponse<?>) call("EtlTaskMsService", "runningEtlTask2", 97501L, run, "")).getData();
        Map<String, Object> params = new HashMap<>();
        params.put("number", "ETL97D");
        params.put("batchNo", deployId.toString());
        call("EtlTaskMsService", "submitDITask", params);
        DynamicObject exe = QueryServiceHelper.queryOne("epdm_diexecute", "*", new QFilter("batchno", "=", deployId.toString()).toArray());
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "*", new QFilter("number", "=", "ETL97D").toArray());
        assertEquals(scheme.getLong("id"), exe.getLong("scheme"));
        assertEquals(97401L, exe.getLong("bizmodel"));
        assertEquals("[{\"Entity\":[\"E01\"]},{\"Year\":[\"FY2024\"]},{\"Period\":[\"M03\"]},{\"Account\":[\"1001\",\"1002\"]}]",
                JSON.toJSONString(Arrays.asList(exe.get("org"), exe.get("year"), exe.get("period"), exe.get("othertardim"))));

        // 批次没有运行参数时，动态参数的目标维度没有值
        params.put("batchNo", "97999");
        // Batch 97999 has no recorded running parameters, so Account is present but empty.
        call("EtlTaskMsService", "submitDITask", params);
        exe = QueryServiceHelper.queryOne("epdm_diexecute", "*", new QFilter("batchno", "=", "97999").toArray());
        assertEquals("{\"Account\":[]}", JSON.toJSONString(exe.get("othertardim")));
    }

    /** Publishes a batch message as the dispatcher's consumer receives it and waits for its batch record. */
    private static DynamicObject runBatch(String batchType, String targtype, long exeId) throws InterruptedException {
        // The content names the model, biz model and scheme, with member lists for Entity (E01 and
        // E02), Year and Period.
        Map<String, Object> content = new HashMap<>();
        content.put("modelId", 97201L);
        content.put("busModelId", 97401L);
        content.put("schemeId", 97801L);
        content.put("org", Collections.singletonMap("Entity", Arrays.asList("E01", "E02")));
        content.put("year", Collections.singletonMap("Year", Arrays.asList("FY2024")));
        content.put("period", Collections.singletonMap("Period", Arrays.asList("M03")));
        content.put("app", "epm");
        // exeid keys the batch record polled for below, while batchType and targtype choose which
        // integration service handles the batch.
        Map<String, Object> param = new HashMap<>();
        param.put("exeid", exeId);
        param.put("batchType", batchType);
        param.put("targtype", targtype);
        param.put("offset", 0);
        Map<String, Map<String, Object>> mq = new HashMap<>();
        mq.put("contentMap", content);
        mq.put("paramMap", param);
        // The map is serialized to bytes in the form the consumer receives.
        call("EtlTaskMsService", "exeDIIntegrationBat", ObjectSerialUtil.toByteSerialized(mq));
        // The batch record appears asynchronously, so this polls up to 100 times with 50 ms
        // pauses, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            DynamicObject batch = QueryServiceHelper.queryOne("epdm_dibatch", "*", new QFilter("exeid", "=", exeId).toArray());
            if (batch != null) {
                return batch;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no batch " + exeId);
    }

    @Test
    public void exeDIIntegrationBatRunsOutputAndHandBatches() throws InterruptedException {
        // An output batch with targtype 1 is handled by DIIntegrationService; a hand batch with
        // targtype 6 by DIEntriesIntegrationService. Each records its service and batch type.
        DynamicObject output = runBatch("output", "1", 97901L);
        assertEquals("DIIntegrationService output", output.getString("service") + " " + output.getString("batchtype"));
        DynamicObject hand = runBatch("hand", "6", 97902L);
        assertEquals("DIEntriesIntegrationService hand", hand.getString("service") + " " + hand.getString("batchtype"));
    }

    @Test
    public void buildEPMDataTraceFormFindsTraceOfMembers() throws InterruptedException {
        // Members E02, FY2024 and M03 all fall within batch 97903's lists, so the form points back
        // to that execution, its batch record and scheme 97801. The second call, with an empty app
        // but biz model 97401, finds the same execution.
        long source = runBatch("output", "2", 97903L).getLong("id");
        Map<String, String> members = new HashMap<>();
        members.put("Entity", "E02");
        members.put("Year", "FY2024");
        members.put("Period", "M03");
        EPDMDataResponse<?> res = (EPDMDataResponse<?>) call("EtlTaskMsService", "buildEPMDataTraceForm", members, "epm", 97201L, 0L);
        JSONObject form = JSON.parseObject(JSON.toJSONString(res.getData()));
        assertEquals("epdm_diexecutedetail", form.getString("formId"));
        JSONObject custom = form.getJSONObject("customParams");
        assertEquals(Arrays.asList("1", 97903L, source, 97801L, "M03", "FY2024"), Arrays.asList(custom.getString("fromReport"),
                custom.getLong("executeId"), custom.getLong("sourceId"), custom.getLong("schemeId"), custom.getString("periodNumber"),
                custom.getString("yearNumber")));
        res = (EPDMDataResponse<?>) call("EtlTaskMsService", "buildEPMDataTraceForm", members, "", 97201L, 97401L);
        assertEquals(97903L, JSON.parseObject(JSON.toJSONString(res.getData())).getJSONObject("customParams").getLongValue("executeId"));

        // E09 is in no batch's Entity list, so the call still succeeds but returns no form.
        members.put("Entity", "E09");
        res = (EPDMDataResponse<?>) call("EtlTaskMsService", "buildEPMDataTraceForm", members, "epm", 97201L, 0L);
        assertEquals(200, res.getCode());
        assertNull(res.getData());
    }

    @Test
    public void iscxRunningStatusRecordsEventsAndRunsEndStepsOnlyAtEnd() {
        // Steps are counted before the events, so growth is measured relative to that count. A
        // start event returns the run's task 97501 and adds no steps. The end event reports two
        // events, start and end, adds two steps and stores the event type as the run status. An
        // unknown deploy id throws.
        int steps = QueryServiceHelper.query("epdm_collect_step", "id", null).size();
        Map<String, Object> event = new HashMap<>();
        event.put("type", "IscxDataFlowEventStart");
        event.put("deployId", 97701L);
        Map<String, Object> res = (Map<String, Object>) call("EtlCallbackService", "iscxRunningStatus", event);
        assertEquals(97501L, res.get("task"));
        assertEquals(steps, QueryServiceHelper.query("epdm_collect_step", "id", null).size());

        Map<String, Object> end = new HashMap<>();
        end.put("type", "IscxDataFlowEventEnd");
        end.put("deployId", 97701L);
        res = (Map<String, Object>) call("EtlCallbackService", "iscxRunningStatus", end);
        assertEquals(2, res.get("events"));
        assertEquals(steps + 2, QueryServiceHelper.query("epdm_collect_step", "id", null).size());
        assertEquals("IscxDataFlowEventEnd", QueryServiceHelper.queryOne("iscx_run", "*", new QFilter("id", "=", 97701L).toArray()).getString("status"));

        end.put("deployId", 97799L);
        assertThrows(KDBizException.class, () -> call("EtlCallbackService", "iscxRunningStatus", end));
    }
}
