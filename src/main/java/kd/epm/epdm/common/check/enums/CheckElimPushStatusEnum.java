/*
 * Maps each elimination push state to the status code stored for it.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 抵销推送状态
 */
public enum CheckElimPushStatusEnum {

    UNPUSH("0"),
    PUSHED("1"),
    PUSHERROR("2");

    private final String status;

    CheckElimPushStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
