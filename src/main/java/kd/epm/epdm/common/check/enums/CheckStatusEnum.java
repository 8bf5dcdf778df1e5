/*
 * Maps the unconfirmed and confirmed states to their stored codes.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账状态
 */
public enum CheckStatusEnum {

    unConfirm("0"),
    confirm("1");

    private final String code;

    CheckStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
