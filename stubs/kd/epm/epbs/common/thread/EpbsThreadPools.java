// Base-library replacement (kd.epm.epbs): runs tasks on the named pools.
package kd.epm.epbs.common.thread;

import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

public class EpbsThreadPools {

    public static void commonExecute(Runnable task) {
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).execute(task);
    }

    public static void runInIntegrateOutPutBatThread(Runnable task) {
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_INTEGRATE_OUTPUT_BAT).execute(task);
    }

    public static void runInIntegrateBatThread(Runnable task) {
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_INTEGRATE_BAT).execute(task);
    }
}
