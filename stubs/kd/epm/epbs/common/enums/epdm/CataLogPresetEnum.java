// Base-library replacement (kd.epm.epbs): preset resource catalogues.
package kd.epm.epbs.common.enums.epdm;

public enum CataLogPresetEnum {
    EPM_THEME("epm_theme");

    private final String longNumber;

    CataLogPresetEnum(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }
}
