// Plain stand-in of the compute scheduler: processor of a rule job, created and run at once.
package kd.epm.epbs.business.rules.computing;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.dataengine.schedule.helper.JobServiceHelper;

public abstract class RuleJobProcessor {
    /** 规则任务类型为正数；缺省或非数字（0）不受理 */
    public static RuleJobProcessor getInstance(int ruleJobType, EPDMComputeRequest req) {
        if (ruleJobType <= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的规则任务类型%s。", "RuleJobProcessor_1", "epm-epbs-business"), ruleJobType));
        }
        return new RuleJobProcessor() {
            @Override
            public EPDMComputeResponse process() {
                EPDMComputeResponse created = JobServiceHelper.get().create(req);
                return created.getCode() != 200 ? created : JobServiceHelper.get().submit(created.getTaskId(), null);
            }
        };
    }

    public abstract EPDMComputeResponse process();
}
