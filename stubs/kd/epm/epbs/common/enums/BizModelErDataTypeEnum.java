// Base-library replacement (kd.epm.epbs): data types of a business model field.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum BizModelErDataTypeEnum {
    VARCHAR("varchar"), TEXT("text"), BOOLEAN("boolean"), INTEGER("integer"), LONG("long"), DECIMAL("decimal"),
    DATE("date"), DATETIME("datetime");

    private final String code;

    BizModelErDataTypeEnum(String code) {
        this.code = code;
    }

    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum value : values()) {
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s。",
                "BizModelErDataTypeEnum_0", "epm-epbs-common"), code));
    }

    public boolean isDigital() {
        return this == INTEGER || this == LONG || this == DECIMAL;
    }

    public boolean isDate() {
        return this == DATE || this == DATETIME;
    }
}
