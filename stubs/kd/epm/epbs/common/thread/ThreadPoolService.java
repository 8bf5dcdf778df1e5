// Base-library replacement (kd.epm.epbs): one plain executor per named pool.
package kd.epm.epbs.common.thread;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

public class ThreadPoolService {

    private static final Map<EpbsThreadPoolDefEnum, ThreadPoolService> POOLS = new EnumMap<>(EpbsThreadPoolDefEnum.class);

    private final ExecutorService executor;

    private ThreadPoolService(EpbsThreadPoolDefEnum def) {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, def.name().toLowerCase());
            t.setDaemon(true);
            return t;
        });
    }

    public static synchronized ThreadPoolService getInstance(EpbsThreadPoolDefEnum def) {
        return POOLS.computeIfAbsent(def, ThreadPoolService::new);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
