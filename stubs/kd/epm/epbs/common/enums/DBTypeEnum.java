// Base-library replacement (kd.epm.epbs): database types of a data source.
package kd.epm.epbs.common.enums;

public enum DBTypeEnum {
    POSTGRESQL, ORACLE, KD_CLICKHOUSE
}
