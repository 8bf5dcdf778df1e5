/*
 * Integration tests for the ledger check services, driven through DispatchServiceHelper into app
 * "epml". Each test seeds one reconciliation scene from SEED through OrmStore. It then calls
 * EpmlCheckMsService or BalanceComputeService and reads rows back with QueryServiceHelper to check
 * the stored results. Services that take a check parameter get it serialized with ObjectSerialUtil
 * and answer with a serialized CheckResult. Audit, check, elimination, push and balance-plan calls
 * are checked against amounts that can be traced to the seeded debit and credit lines.
 */
package kd.epm.epml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;

public class LedgerJobsTest {

    /** 情景 #00，模板 #01，汇总 #02(甲乙) #03(甲丙)，明细 #04-#07，抵销 #08 #09；# 为情景号前缀 */
    private static final String SEED = "{'epdm_checkscene':[{'id':#00}],'epdm_checktmpl':[{'id':#01,'amountfield':'fsummarylocal'}],"
            + "'epdm_checksum':[{'id':#02,'scene':#00,'period':9,'checktmpl':#01,'fentity':1,'flcp':2,'checkstatus':'0'},"
            + "{'id':#03,'scene':#00,'period':9,'checktmpl':#01,'fentity':1,'flcp':3,'checkstatus':'0'}],"
            + "'epdm_checkdetail':[{'id':#04,'scene':#00,'period':9,'mainrecord':#02,'fentity':1,'flcp':2,'fdebitlocal':100,'fsummarylocal':100,'checkstatus':'0'},"
            + "{'id':#05,'scene':#00,'period':9,'mainrecord':#02,'fentity':2,'flcp':1,'fcreditlocal':100,'fsummarylocal':100,'checkstatus':'0'},"
            + "{'id':#06,'scene':#00,'period':9,'mainrecord':#03,'fentity':1,'flcp':3,'fdebitlocal':50,'fsummarylocal':50,'checkstatus':'0'},"
            + "{'id':#07,'scene':#00,'period':9,'mainrecord':#03,'fentity':3,'flcp':1,'fcreditlocal':40,'fsummarylocal':40,'checkstatus':'0'}],"
            + "'epdm_checkelim':[{'id':#08,'scene':#00,'period':9,'fpushstatus':'0'},{'id':#09,'scene':#00,'period':9,'mainrecord':#08,'fpushstatus':'0'}]}";

    private static long seed(long scene) {
        // '#' becomes scene / 100, so for 881_00 the prefix is "881": "#00" turns into 88100,
        // which is s, and "#04" into 88104, which is s + 4. This only lines up with the s + n ids
        // the tests use when the scene is a multiple of 100.
        OrmStore.seed(JSON.parseObject(SEED.replace("#", String.valueOf(scene / 100))));
        return scene;
    }

    private static Object call(String service, String method, Object... args) {
        // Every call goes to cloud "epm", app "epml".
        return DispatchServiceHelper.invokeBizService("epm", "epml", service, method, args);
    }

    private static CheckResult check(String method, Object param) {
        // The parameter goes in as ObjectSerialUtil bytes, and the String the service returns is
        // deserialized back into a CheckResult.
        return (CheckResult) ObjectSerialUtil.deSerializedBytes((String) call("EpmlCheckMsService", method, ObjectSerialUtil.toByteSerialized(param)));
    }

    private static DynamicObject row(String entity, long id) {
        // Reads the single row with that id, all fields.
        return QueryServiceHelper.queryOne(entity, "*", new QFilter("id", "=", id).toArray());
    }

    private static void audit(long s, boolean isAudit, Long... detailIds) {
        // The head is always sum row s + 2 (orgs 1 and 2) in period 9, as seeded; only the detail
        // ids passed in are audited or unaudited.
        call("EpmlCheckMsService", "doBatchAudit", MapInitHelper.ofMap("sceneId", s, "periodId", 9L, "isAudit", isAudit,
                "headIds", Arrays.asList(s + 2), "detailIds", Arrays.asList(detailIds)));
    }

    @Test
    public void auditAndUnAuditRecomputeSumRow() {
        // Each test seeds its own scene number (881_00, 882_00, …), so its row ids differ from
        // those of the other tests.
        long s = seed(881_00L);
        // Audits both details of sum s + 2: org 1's debit of 100 and org 2's credit of 100.
        audit(s, true, s + 4, s + 5);
        DynamicObject detail = row("epdm_checkdetail", s + 4);
        assertEquals("1", detail.getString("checkstatus"));
        assertTrue(detail.getString("chknumber").startsWith("CHK"));
        // Both audited details carry the same check number.
        assertEquals(detail.getString("chknumber"), row("epdm_checkdetail", s + 5).getString("chknumber"));
        DynamicObject sum = row("epdm_checksum", s + 2);
        assertEquals("1", sum.getString("checkstatus"));
        // 200 is 100 + 100, the fsummarylocal of the two audited details, which is the template's
        // amount field; compareTo ignores BigDecimal scale.
        assertEquals(0, new BigDecimal(200).compareTo((BigDecimal) sum.get("fsummarylocal")));
        // Debit 100 minus credit 100 leaves no difference.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) sum.get("diffamount")));

        // Unauditing only s + 4 also reverts s + 5, which shares its check number, and sets the
        // sum row back to unchecked with confirmtype "0".
        audit(s, false, s + 4);
        assertEquals("0", row("epdm_checkdetail", s + 5).getString("checkstatus"));
        assertEquals("0", row("epdm_checksum", s + 2).getString("checkstatus"));
        assertEquals("0", row("epdm_checksum", s + 2).getString("confirmtype"));
    }

    @Test
    public void doCheckRecomputesUnconfirmedSumRows() {
        long s = seed(882_00L);
        // Nothing is audited here, and both seeded sum rows come back with a message each.
        CheckResult result = check("doCheck", new CheckParam(s, 9L));
        assertEquals(2, result.getMessages().size());
        // 10 is the debit 50 of s + 6 minus the credit 40 of s + 7, both under sum s + 3.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) row("epdm_checksum", s + 3).get("diffamount")));
        // Passing the raw string "x" instead of serialized bytes still yields a CheckResult,
        // carrying one error rather than throwing.
        assertEquals(1, ((CheckResult) ObjectSerialUtil.deSerializedBytes((String) call("EpmlCheckMsService", "doCheck", "x"))).getErrors().size());
    }

    @Test
    public void genBalanceReportsBalancePerOrgPair() {
        long s = seed(883_00L);
        // One line per fentity -> flcp pair of the four seeded details, with that detail's
        // fsummarylocal, ordered by the org pair.
        assertEquals(Arrays.asList("往来余额 1->2：100", "往来余额 1->3：50", "往来余额 2->1：100", "往来余额 3->1：40"),
                check("genBalance", new CheckParam(s, 9L)).getMessages());
    }

    @Test
    public void doElimEliminatesConfirmedSumsOfMergeOrgs() {
        long s = seed(884_00L);
        // Only sum s + 2 is confirmed; s + 3 stays unaudited.
        audit(s, true, s + 4, s + 5);
        Map<Long, String> orgs = new HashMap<>();
        orgs.put(1L, "甲");
        orgs.put(2L, "乙");
        // orgSimple and MergeOrgs both hold orgs 1 甲 and 2 乙; the HashMap of its own lets "scene"
        // be removed further down.
        HashMap<String, Object> param = new HashMap<>(MapInitHelper.ofMap("scene", s, "period", 9L, "checkTmplId", s + 1, "elimTmplId", 7L,
                "orgSimple", orgs, "MergeOrgs", orgs));
        // 200 is the fsummarylocal the audit wrote into sum s + 2.
        assertEquals(Arrays.asList("抵销 甲 与 乙：200"), check("doElim", param).getMessages());
        List<DynamicObject> elims = QueryServiceHelper.query("epdm_checkelim", "*", new QFilter("scene", "=", s).toArray());
        // The scene was seeded with two elimination rows (s + 8, s + 9), yet afterwards exactly
        // one row is found for it, tied to sum s + 2.
        assertEquals(1, elims.size());
        assertEquals(s + 2, elims.get(0).getLong("sumrecord"));

        param.remove("scene");
        // Without "scene", doElim answers with an error in the result rather than an exception.
        assertEquals(Arrays.asList("对账情景不存在。"), check("doElim", param).getErrors());
    }

    @Test
    public void pushAndWithdrawUpdatePushStatus() {
        long s = seed(885_00L);
        // ispush true marks s + 8 as pushed; s + 7 in errorIds is a detail id, not an elimination
        // row.
        call("EpmlCheckMsService", "updatePushStatus", MapInitHelper.ofMap("checkscene", s, "ispush", true,
                "successIds", Arrays.asList(s + 8), "errorIds", Arrays.asList(s + 7)));
        assertEquals("1", row("epdm_checkelim", s + 8).getString("fpushstatus"));
        // s + 9 is also set to "1" because its mainrecord is s + 8.
        assertEquals("1", row("epdm_checkelim", s + 9).getString("fpushstatus"));
        // Leaving out ispush withdraws: the child s + 9 goes back to "0" and its batch number
        // becomes a single space.
        call("EpmlCheckMsService", "updatePushStatus", MapInitHelper.ofMap("checkscene", s, "successIds", Arrays.asList(s + 8)));
        assertEquals("0", row("epdm_checkelim", s + 9).getString("fpushstatus"));
        assertEquals(" ", row("epdm_checkelim", s + 9).getString("fbatchno"));

        // A call without checkscene throws instead of answering.
        KDBizException e = assertThrows(KDBizException.class, () -> call("EpmlCheckMsService", "updatePushStatus", MapInitHelper.ofMap("ispush", true)));
        assertEquals("对账情景Id不能为空", e.getMessage());
        assertNull(CheckSceneServiceHelper.loadSceneRoute(null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void balancePlanRunsTaskPerOrgWithLogs() {
        long s = seed(886_00L);
        Map<String, Object> params = (Map<String, Object>) call("BalanceComputeService", "buildExecuteParams", MapInitHelper.ofMap("scene", s, "period", 9L));
        // Orgs 1, 2 and 3 match the fentity values of the four seeded details.
        assertEquals("[1, 2, 3]", params.get("orgs").toString());
        String taskId = (String) ((Map<String, Object>) call("BalanceComputeService", "execute", params)).get("taskId");
        Map<String, Object> task = (Map<String, Object>) call("BalanceComputeService", "queryTask", taskId);
        // The task already reports finished right after execute returns.
        assertEquals("finished", task.get("status"));
        assertEquals(3, ((List<?>) task.get("orgs")).size());
        Map<String, Object> run = (Map<String, Object>) call("BalanceComputeService", "executeOrg", MapInitHelper.ofMap("taskId", taskId, "org", 3L));
        // Org 3 has no debit and the credit 40 of s + 7, so its balance is 0 − 40 = −40.
        assertEquals(0, new BigDecimal(-40).compareTo((BigDecimal) run.get("balance")));
        List<String> logs = (List<String>) ((Map<String, Object>) call("BalanceComputeService", "queryLogs", MapInitHelper.ofMap("taskId", taskId))).get("logs");
        // Four entries after an execute over three orgs and one executeOrg run.
        assertEquals(4, logs.size());
        // Org 1's debit is 150 = 100 (s + 4) + 50 (s + 6), with no credit.
        assertTrue(logs.get(0).endsWith("组织 1 余额计算完成：借方 150，贷方 0，余额 150。"));
    }

    @Test
    public void balancePlanRefusesNoOrgsAndUnknownTask() {
        // An empty org list is refused by execute itself.
        KDBizException e = assertThrows(KDBizException.class, () -> call("BalanceComputeService", "execute", MapInitHelper.ofMap("orgs", Arrays.asList())));
        assertEquals("请选择要计算余额的组织。", e.getMessage());
        // "0" is not a task id that execute returned, so queryTask throws.
        e = assertThrows(KDBizException.class, () -> call("BalanceComputeService", "queryTask", "0"));
        assertEquals("余额计算任务 0 不存在。", e.getMessage());
    }
}
