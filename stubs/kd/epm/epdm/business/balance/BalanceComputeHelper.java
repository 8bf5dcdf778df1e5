// Plain stand-in of the balance compute scheduler: plan runs, per-org runs, tasks and logs.
package kd.epm.epdm.business.balance;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 余额计算：参数 scene、period、orgs；每个组织的余额为情景该期间本组织明细的借方减贷方。任务存于 epdm_balancetask
 */
public class BalanceComputeHelper {

    private static final String TASK = "epdm_balancetask";

    public static Map<String, Object> executePlan(Map<String, Object> params) {
        Collection<?> orgs = (Collection<?>) params.get("orgs");
        if (orgs == null || orgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择要计算余额的组织。", "BalanceComputeHelper_0", "epm-epdm-business"));
        }
        DynamicObject task = new DynamicObject(TASK);
        task.set("params", JSON.toJSONString(params));
        task.set("scene", IDUtils.toLong2(params.get("scene")));
        task.set("period", IDUtils.toLong2(params.get("period")));
        task.set("createtime", TimeServiceHelper.now());
        for (Object org : orgs) {
            runOrg(task, IDUtils.toLong2(org));
        }
        task.set("status", "finished");
        SaveServiceHelper.save(new DynamicObject[]{task});
        return view(task);
    }

    public static Map<String, Object> queryPlanTask(String taskId) {
        return view(loadTask(taskId));
    }

    /**
     * 补全执行参数：orgs 为情景该期间有明细的组织
     */
    public static Map<String, Object> buildExecuteParams(Map<String, Object> params) {
        CheckBizModelQueryParam detailParam = new CheckBizModelQueryParam(IDUtils.toLong2(params.get("scene")), CheckMainModelTypeEnum.CHECKDETAIL);
        detailParam.setFilters(new QFBuilder("period", QCP.equals, IDUtils.toLong2(params.get("period"))).getFilters());
        Map<String, Object> result = new HashMap<>(params);
        result.put("orgs", CheckDBServiceHelper.load(detailParam).stream().map(p -> p.getLong("fentity")).collect(Collectors.toCollection(TreeSet::new)));
        return result;
    }

    /**
     * 重算任务中的一个组织：taskId、org
     */
    public static Map<String, Object> executeOrg(Map<String, Object> params) {
        DynamicObject task = loadTask(params.get("taskId"));
        Map<String, Object> run = runOrg(task, IDUtils.toLong2(params.get("org")));
        SaveServiceHelper.save(new DynamicObject[]{task});
        return run;
    }

    public static Map<String, Object> queryLogs(Map<String, Object> params) {
        DynamicObject task = loadTask(params.get("taskId"));
        List<String> logs = task.getDynamicObjectCollection("logs").stream().map(p -> p.getString("content")).collect(Collectors.toList());
        return MapInitHelper.ofMap("taskId", task.getString("id"), "logs", logs);
    }

    private static DynamicObject loadTask(Object taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "*", new QFilter("id", QCP.equals, IDUtils.toLong2(taskId)).toArray());
        if (task == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("余额计算任务 %s 不存在。", "BalanceComputeHelper_1", "epm-epdm-business"), taskId));
        }
        return task;
    }

    private static Map<String, Object> runOrg(DynamicObject task, long org) {
        CheckBizModelQueryParam detailParam = new CheckBizModelQueryParam(task.getLong("scene"), CheckMainModelTypeEnum.CHECKDETAIL);
        detailParam.setFilters(new QFBuilder("period", QCP.equals, task.getLong("period")).and("fentity", QCP.equals, org).getFilters());
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject detail : CheckDBServiceHelper.load(detailParam)) {
            debit = debit.add(amount(detail.get("fdebitlocal")));
            credit = credit.add(amount(detail.get("fcreditlocal")));
        }
        DynamicObjectCollection orgs = task.getDynamicObjectCollection("orgs");
        orgs.removeIf(p -> p.getLong("org") == org);
        DynamicObject run = orgs.addNew();
        run.set("org", org);
        run.set("debit", debit);
        run.set("credit", credit);
        run.set("balance", debit.subtract(credit));
        task.getDynamicObjectCollection("logs").addNew().set("content", String.format(
                ResManager.loadKDString("%1$tF %1$tT 组织 %2$s 余额计算完成：借方 %3$s，贷方 %4$s，余额 %5$s。", "BalanceComputeHelper_2", "epm-epdm-business"),
                TimeServiceHelper.now(), org, debit, credit, debit.subtract(credit)));
        return runView(run);
    }

    private static BigDecimal amount(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    private static Map<String, Object> runView(DynamicObject run) {
        return MapInitHelper.ofMap("org", run.get("org"), "debit", run.get("debit"), "credit", run.get("credit"), "balance", run.get("balance"));
    }

    private static Map<String, Object> view(DynamicObject task) {
        return MapInitHelper.ofMap("taskId", task.getString("id"), "status", task.getString("status"),
                "params", JSON.parseObject(task.getString("params")),
                "orgs", task.getDynamicObjectCollection("orgs").stream().map(BalanceComputeHelper::runView).collect(Collectors.toList()));
    }
}
