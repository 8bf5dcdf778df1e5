// Base-library replacement (kd.epm.epbs): the named thread pools.
package kd.epm.epbs.common.thread.define;

public enum EpbsThreadPoolDefEnum {
    EPBS_COMMON, EPBS_MDDQUERY_POOLS, EPBS_INTEGRATE_BAT, EPBS_INTEGRATE_OUTPUT_BAT
}
