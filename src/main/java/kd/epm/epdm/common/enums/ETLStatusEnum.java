/*
 * Collection task status, each with a stored number and a display name.
 */
package kd.epm.epdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采集任务状态
 */
public enum ETLStatusEnum {

    /**
     * The display names are loaded once, when the enum class is first initialised.
     */
    Draft("0", ResManager.loadKDString("草稿", "ETLStatusEnum_0", "epm-epdm-common")),
    Deployed("1", ResManager.loadKDString("已部署", "ETLStatusEnum_1", "epm-epdm-common"));

    private final String number;

    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Exact match on the number; an unknown or null number returns null.
     */
    public static ETLStatusEnum getByNumber(String number) {
        for (ETLStatusEnum status : values()) {
            if (status.number.equals(number)) {
                return status;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
