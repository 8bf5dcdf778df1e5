/*
 * Lists dimension mapping modes with the code string each one carries; only the target-default
 * mode exists.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 维度映射方式
 */
public enum DimMappTypeEnum {

    /** 目标默认值 */
    TARGET_DEFAULT("targetdefault");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
