package kd.epm.epdm.common.check.enums;

/**
 * 对账情景的表类型：明细、汇总、抵销
 */
public enum CheckMainModelTypeEnum {

    CHECKDETAIL,
    CHECKSUM,
    ELIMINATE
}
