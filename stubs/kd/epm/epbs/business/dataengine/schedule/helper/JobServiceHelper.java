// Plain stand-in of the compute scheduler: creates and submits compute jobs kept by task id.
package kd.epm.epbs.business.dataengine.schedule.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;

public class JobServiceHelper {
    private static final JobServiceHelper INSTANCE = new JobServiceHelper();

    public static JobServiceHelper get() {
        return INSTANCE;
    }

    public EPDMComputeResponse create(EPDMComputeRequest req) {
        throw new UnsupportedOperationException();
    }

    public EPDMComputeResponse submit(Long taskId, Map<String, List<String>> trees, FuncEnv... envs) {
        throw new UnsupportedOperationException();
    }

    public FuncEnv[] getEnvParams(Map<String, Object> params) {
        throw new UnsupportedOperationException();
    }
}
