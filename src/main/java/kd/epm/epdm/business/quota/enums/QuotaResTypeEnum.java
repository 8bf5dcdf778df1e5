/*
 * Lists the ways a quota gets its data, each keyed by the code stored in the quota's type.
 */
package kd.epm.epdm.business.quota.enums;

/**
 * 指标取数类型（epdm_quota.quotatype）
 */
public enum QuotaResTypeEnum {

    SQL("SQL"),
    Olap("Olap"),
    DataModel("DataModel");

    private final String code;

    QuotaResTypeEnum(String code) {
        this.code = code;
    }

    /**
     * Matches the code exactly and case-sensitively; an unknown or null code returns null.
     */
    public static QuotaResTypeEnum get(String code) {
        for (QuotaResTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
