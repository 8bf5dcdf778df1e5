/*
 * Ties each reconciliation table type to the entity it is stored in.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账情景的表类型：明细、汇总、抵销
 */
public enum CheckMainModelTypeEnum {

    CHECKDETAIL("epdm_checkdetail"),
    CHECKSUM("epdm_checksum"),
    ELIMINATE("epdm_checkelim");

    private final String entity;

    CheckMainModelTypeEnum(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
