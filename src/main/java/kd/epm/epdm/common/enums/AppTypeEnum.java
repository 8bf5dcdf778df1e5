/*
 * Names the integration app types by enum constant only.
 */
package kd.epm.epdm.common.enums;

/**
 * 集成应用类型
 */
public enum AppTypeEnum {

    ISC,
    ISCX
}
