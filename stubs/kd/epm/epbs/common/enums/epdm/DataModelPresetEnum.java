// Base-library replacement (kd.epm.epbs): preset data models.
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPM_VOUCHER("t_epm_voucher");

    private final String number;

    DataModelPresetEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
