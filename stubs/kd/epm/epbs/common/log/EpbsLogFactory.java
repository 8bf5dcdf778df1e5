// Base-library replacement (kd.epm.epbs): creates watch loggers.
package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }
}
