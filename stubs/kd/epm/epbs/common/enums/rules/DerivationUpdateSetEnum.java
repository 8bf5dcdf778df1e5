// Base-library replacement (kd.epm.epbs): update scope of a derivation rule.
package kd.epm.epbs.common.enums.rules;

public enum DerivationUpdateSetEnum {
    EMPTY("1");

    private final String code;

    DerivationUpdateSetEnum(String code) {
        this.code = code;
    }

    /**
     * 按编码或名称查找，未知时为 null
     */
    public static DerivationUpdateSetEnum getBy(String code) {
        for (DerivationUpdateSetEnum value : values()) {
            if (value.code.equals(code) || value.name().equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }
}
