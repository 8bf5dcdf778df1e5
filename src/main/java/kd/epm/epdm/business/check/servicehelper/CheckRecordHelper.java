package kd.epm.epdm.business.check.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * 对账记录：对账编号、汇总金额计算、对账
 */
public class CheckRecordHelper {

    /** 汇总行的金额字段 */
    public static final List<String> amountFields = Collections.unmodifiableList(Arrays.asList(
            BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField(),
            BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField(),
            BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));

    public static String genChkNumber() {
        throw new UnsupportedOperationException();
    }

    public static void doCalculateSumAmount(DynamicObject sum, List<DynamicObject> details, CheckTmpl tmpl) {
        throw new UnsupportedOperationException();
    }

    public static CheckResult doCheck(CheckParam param) {
        throw new UnsupportedOperationException();
    }
}
