// Base-library replacement (kd.epm.epbs): compute job types.
package kd.epm.epbs.business.dataengine.enums.schedule;

public enum JobTypeEnum {
    QUERY
}
