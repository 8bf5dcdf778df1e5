/*
 * Creates check numbers and recomputes summary check rows from their detail rows. doCheck loads a
 * scene's unconfirmed summaries for one period and groups the details by their main record. It
 * then looks up each summary's template and recalculates totals, difference and status through
 * doCalculateSumAmount. Finally it writes the results back through
 * CheckDBServiceHelper.updateMult, collecting messages and errors in a CheckResult.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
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

    /**
     * The prefix CHK is followed by a generated long id in decimal.
     */
    public static String genChkNumber() {
        return "CHK" + ID.genLongId();
    }

    /**
     * 汇总行的金额为其明细之和；差异为本方（明细组织即汇总组织）减对方的模板比对金额；明细全部确认时汇总为已确认
     */
    public static void doCalculateSumAmount(DynamicObject sum, List<DynamicObject> details, CheckTmpl tmpl) {
        for (String field : amountFields) {
            // Each amount field becomes the sum of that field over all details, with null values
            // counting as zero; an empty list gives zero.
            sum.set(field, details.stream().map(p -> amount(p, field)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        BigDecimal diff = BigDecimal.ZERO;
        boolean confirmed = true;
        for (DynamicObject detail : details) {
            BigDecimal amount = amount(detail, tmpl.getAmountField());
            // With a summary fentity of 10, a detail at 10 with 100 and one at 20 with 80 give a
            // difference of 20.
            diff = detail.getLong("fentity") == sum.getLong("fentity") ? diff.add(amount) : diff.subtract(amount);
            // A single detail not in the confirm state leaves the summary unconfirmed; an empty
            // list leaves it confirmed.
            confirmed &= CheckStatusEnum.confirm.getCode().equals(detail.getString("checkstatus"));
        }
        sum.set("diffamount", diff);
        sum.set("checkstatus", (confirmed ? CheckStatusEnum.confirm : CheckStatusEnum.unConfirm).getCode());
    }

    static BigDecimal amount(DynamicObject row, String field) {
        Object value = row.get(field);
        // The value's text is parsed, so numbers of any type convert, while text that is not a
        // number throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    /**
     * 对账：重算情景该期间每个未确认汇总行并保存
     */
    public static CheckResult doCheck(CheckParam param) {
        CheckResult result = new CheckResult();
        CheckBizModelQueryParam sumParam = new CheckBizModelQueryParam(param.getSceneId(), CheckMainModelTypeEnum.CHECKSUM);
        // Only unconfirmed summaries of the period are loaded, so a summary that becomes confirmed
        // here is skipped by later runs.
        sumParam.setFilters(new QFBuilder("period", QCP.equals, param.getPeriodId())
                .and("checkstatus", QCP.equals, CheckStatusEnum.unConfirm.getCode()).getFilters());
        DynamicObjectCollection sums = CheckDBServiceHelper.load(sumParam);
        CheckBizModelQueryParam detailParam = new CheckBizModelQueryParam(param.getSceneId(), CheckMainModelTypeEnum.CHECKDETAIL);
        detailParam.setFilters(new QFBuilder("mainrecord", "in", sums.stream().map(p -> p.getLong("id")).collect(Collectors.toSet())).getFilters());
        // groupingBy never yields an empty list, so a summary without details has no entry and get
        // returns null.
        Map<Long, List<DynamicObject>> detailRowMap = CheckDBServiceHelper.load(detailParam).stream().collect(Collectors.groupingBy(p -> p.getLong("mainrecord.id")));
        List<Pair<Map<String, Object>, QFilter>> sumRows = new ArrayList<>(16);
        for (DynamicObject sum : sums) {
            List<DynamicObject> details = detailRowMap.get(sum.getLong("id"));
            // Summaries without details are neither saved nor reported.
            if (details == null) {
                continue;
            }
            // One template query is made for each summary row.
            CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(sum.getLong("checktmpl.id"));
            if (checkTmpl == null) {
                result.addError(String.format(ResManager.loadKDString("汇总记录 %s 的对账模板不存在。", "CheckRecordHelper_0", "epm-epdm-business"), sum.getLong("id")));
                continue;
            }
            doCalculateSumAmount(sum, details, checkTmpl);
            Map<String, Object> fieldValues = new HashMap<>(16);
            for (String field : amountFields) {
                fieldValues.put(field, sum.get(field));
            }
            fieldValues.put("diffamount", sum.get("diffamount"));
            fieldValues.put("checkstatus", sum.get("checkstatus"));
            // The id filter, together with the scene filter added later, targets only this summary
            // row.
            sumRows.add(Pair.onePair(fieldValues, new QFilter("id", QCP.equals, sum.getLong("id"))));
            result.addMessage(String.format(ResManager.loadKDString("汇总记录 %1$s：明细 %2$s 条，差异 %3$s。", "CheckRecordHelper_1", "epm-epdm-business"),
                    sum.getLong("id"), details.size(), sum.get("diffamount")));
        }
        // All recomputed summaries are written after the loop; when none qualified, the list is
        // empty and nothing is queried or saved.
        CheckDBServiceHelper.updateMult(new CheckBizModelMultParam(param.getSceneId(), CheckMainModelTypeEnum.CHECKSUM), sumRows);
        return result;
    }
}
