// Base-library replacement (kd.epm.epbs): data permission types.
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    READ_WRITE
}
