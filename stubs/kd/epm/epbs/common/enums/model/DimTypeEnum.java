// Base-library replacement (kd.epm.epbs): dimension types.
package kd.epm.epbs.common.enums.model;

public enum DimTypeEnum {
    Entity, Year, Period
}
