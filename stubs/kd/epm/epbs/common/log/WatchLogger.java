// Base-library replacement (kd.epm.epbs): a logger writing through kd.bos.logging.
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

public class WatchLogger {

    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }
}
