// Base-library replacement (kd.epm.epbs): data engine exception carrying an error code.
package kd.epm.epbs.common.database;

import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

public class EpbsDBException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final DataEngineErrorCode errorCode;

    public EpbsDBException(DataEngineErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public EpbsDBException(DataEngineErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public DataEngineErrorCode getErrorCode() {
        return errorCode;
    }
}
