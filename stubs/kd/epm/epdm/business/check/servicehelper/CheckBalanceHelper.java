// Plain stand-in of the balance generation engine: reconciliation balances.
package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckBalanceHelper {

    /**
     * 情景该期间明细按 组织->往来组织 汇总的余额，每对一条消息
     */
    public static CheckResult genBalance(CheckParam param) {
        CheckBizModelQueryParam detailParam = new CheckBizModelQueryParam(param.getSceneId(), CheckMainModelTypeEnum.CHECKDETAIL);
        detailParam.setFilters(new QFBuilder("period", QCP.equals, param.getPeriodId()).getFilters());
        String field = BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField();
        Map<String, BigDecimal> balances = new TreeMap<>();
        for (DynamicObject detail : CheckDBServiceHelper.load(detailParam)) {
            balances.merge(detail.getLong("fentity") + "->" + detail.getLong("flcp"), CheckRecordHelper.amount(detail, field), BigDecimal::add);
        }
        CheckResult result = new CheckResult();
        balances.forEach((pair, balance) -> result.addMessage(String.format(
                ResManager.loadKDString("往来余额 %1$s：%2$s", "CheckBalanceHelper_0", "epm-epdm-business"), pair, balance)));
        return result;
    }
}
