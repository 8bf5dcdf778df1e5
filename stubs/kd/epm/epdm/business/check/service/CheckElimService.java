// Plain stand-in of the elimination engine: elimination run of a check scene.
package kd.epm.epdm.business.check.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckElimService {

    private final CheckElimContext ctx;

    private final CheckResult checkResult = new CheckResult();

    public CheckElimService(CheckElimContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 情景该期间已确认的汇总行（对账模板的、两方都在合并组织内的）各生成一条未推送的抵销记录，先删去未推送的旧记录
     */
    public void excuteElim() {
        if (CheckSceneServiceHelper.loadSceneRoute(ctx.getSceneId()) == null) {
            throw new KDBizException(ResManager.loadKDString("对账情景不存在。", "CheckElimService_0", "epm-epdm-business"));
        }
        String entity = CheckMainModelTypeEnum.ELIMINATE.getEntity();
        DeleteServiceHelper.delete(entity, new QFBuilder("scene", QCP.equals, ctx.getSceneId()).and("period", QCP.equals, ctx.getPeriodId())
                .and("fpushstatus", QCP.equals, CheckElimPushStatusEnum.UNPUSH.getStatus()).getFilters());
        CheckBizModelQueryParam sumParam = new CheckBizModelQueryParam(ctx.getSceneId(), CheckMainModelTypeEnum.CHECKSUM);
        sumParam.setFilters(new QFBuilder("period", QCP.equals, ctx.getPeriodId()).and("checktmpl", QCP.equals, ctx.getCheckTmplId())
                .and("checkstatus", QCP.equals, CheckStatusEnum.confirm.getCode()).getFilters());
        Map<Long, String> mergeOrgs = ctx.getMergeOrgs();
        List<DynamicObject> elims = new ArrayList<>(16);
        for (DynamicObject sum : CheckDBServiceHelper.load(sumParam)) {
            long org = sum.getLong("fentity");
            long lcp = sum.getLong("flcp");
            if (mergeOrgs != null && !(mergeOrgs.containsKey(org) && mergeOrgs.containsKey(lcp))) {
                continue;
            }
            DynamicObject elim = new DynamicObject(entity);
            elim.set("scene", ctx.getSceneId());
            elim.set("period", ctx.getPeriodId());
            elim.set("elimtmpl", ctx.getElimTmplId());
            elim.set("sumrecord", sum.getLong("id"));
            elim.set("fentity", org);
            elim.set("flcp", lcp);
            for (String field : CheckRecordHelper.amountFields) {
                elim.set(field, sum.get(field));
            }
            elim.set("diffamount", sum.get("diffamount"));
            elim.set("fpushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
            elims.add(elim);
            checkResult.addMessage(String.format(ResManager.loadKDString("抵销 %1$s 与 %2$s：%3$s", "CheckElimService_1", "epm-epdm-business"),
                    orgName(org), orgName(lcp), sum.get("fsummarylocal")));
        }
        SaveServiceHelper.save(elims.toArray(new DynamicObject[0]));
    }

    private String orgName(long org) {
        Map<Long, String> orgSimple = ctx.getOrgSimple();
        return orgSimple != null && orgSimple.containsKey(org) ? orgSimple.get(org) : String.valueOf(org);
    }

    public CheckResult getCheckResult() {
        return checkResult;
    }
}
