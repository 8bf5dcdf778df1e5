// Base-library replacement (kd.epm.epbs): data engine error codes (numeric code text).
package kd.epm.epbs.common.constant.epdm;

public enum DataEngineErrorCode {
    CUD_1001("1001");

    private final String code;

    DataEngineErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
