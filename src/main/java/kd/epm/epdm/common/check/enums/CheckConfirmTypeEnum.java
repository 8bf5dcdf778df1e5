/*
 * Maps each reconciliation confirm mode to the code stored for it.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账确认方式
 */
public enum CheckConfirmTypeEnum {

    unCheck("0"),
    manualCheck("1");

    private final String code;

    CheckConfirmTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
