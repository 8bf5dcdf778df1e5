/*
 * Names the debit, credit and summary local amount fields by their stored column names.
 */
package kd.epm.epdm.common.check.enums;

/**
 * 对账明细金额字段
 */
public enum BaseDataFieldEnum {

    VOUCHER_FIELD_FDEBITLOCAL("fdebitlocal"),
    VOUCHER_FIELD_FCREDITLOCAL("fcreditlocal"),
    VOUCHER_FIELD_FSUMMARYLOCAL("fsummarylocal");

    private final String field;

    BaseDataFieldEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
