/*
 * Holds the field key whose detail amounts doCalculateSumAmount nets into a summary's difference.
 */
package kd.epm.epdm.business.check.model.record;

/**
 * 对账模板：本方与对方比对的金额字段
 */
public class CheckTmpl {

    private final String amountField;

    public CheckTmpl(String amountField) {
        this.amountField = amountField;
    }

    public String getAmountField() {
        return amountField;
    }
}
