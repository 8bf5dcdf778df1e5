// Plain stand-in of the compute scheduler: processor of a rule job, run at once.
package kd.epm.epbs.business.rules.computing;

import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;

public abstract class RuleJobProcessor {
    public static RuleJobProcessor getInstance(int ruleJobType, EPDMComputeRequest req) {
        throw new UnsupportedOperationException();
    }

    public abstract EPDMComputeResponse process();
}
