// Base-library replacement (kd.epm.epbs): the apps of the epm cloud.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EPDM("epdm"), EPML("epml"), EMR("emr");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppId() {
        return appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
