/*
 * Exposes reconciliation operations as a service: batch confirm or unconfirm of check details with
 * recomputation of their summary rows, plus check, balance generation, elimination and push-status
 * updates. doCheck, genBalance and doElim take a byte-serialized string and hand it to
 * CheckRecordHelper, CheckBalanceHelper or CheckElimService. They return a serialized CheckResult
 * that holds either that result or the caught error text. doBatchAudit and updatePushStatus take
 * plain maps and write through CheckDBServiceHelper to the scene's detail, summary or elimination
 * models, each keyed by the scene id. No instance state is kept; each call works only from its
 * arguments and the request context.
 */
package kd.epm.epml.mservice.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.utils.PlatUtil;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.model.record.CheckTmpl;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.service.CheckElimService;
import kd.epm.epdm.business.check.servicehelper.CheckBalanceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckRecordHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckTmplHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckConfirmTypeEnum;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckStatusEnum;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epml.mservice.EpmlCheckMsService;

@SDKMsService(alias = "EpmlCheckMsService")
public class EpmlCheckMsServiceImpl implements EpmlCheckMsService {


    public static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EpmlCheckMsServiceImpl.class);

    /**
     * Keys of the map that doElim reads; the merge-org key is "MergeOrgs" with a capital M, unlike
     * the others.
     */
    public static final String PARAM_SCENE = "scene";

    public static final String PARAM_ORGSTRUCTPLAN = "orgStructPlan";

    public static final String PARAM_PERIOD = "period";

    public static final String PARAM_CHECKTMPLID = "checkTmplId";

    public static final String PARAM_ELIMTMPLID = "elimTmplId";

    public static final String PARAM_ORGSIMPLE = "orgSimple";

    public static final String PARAM_MERGEORGS = "MergeOrgs";

    /**
     * Confirms (when isAudit is set) or unconfirms the given detail rows, then recomputes and
     * rewrites the summary rows listed in headIds from their current details. All writes happen
     * inside the lambda given to PlatUtil.executeWithTXNew.
     */
    @Override
    public String doBatchAudit(Map<String, Object> excuteParams) {
        // User and time are read once, so every row touched by this call gets the same modifier
        // and timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        CheckResult checkResult = new CheckResult();
        long sceneId = IDUtils.toLong2(excuteParams.get("sceneId"));
        long diffId = IDUtils.toLong2(excuteParams.get("diffId"));
        long periodId = IDUtils.toLong2(excuteParams.get("periodId"));
        // Anything other than Boolean.FALSE counts as audit: a missing key or null gives true, and
        // so does the String "false".
        boolean isAudit = !Boolean.FALSE.equals(excuteParams.get("isAudit"));
        Collection<Long> headIds = (Collection<Long>) excuteParams.get("headIds");
        Collection<Long> detailIds = (Collection<Long>) excuteParams.get("detailIds");
        PlatUtil.executeWithTXNew(txHandle -> {
                if (isAudit){
                    // Only details that are still unconfirmed are changed, so rows already
                    // confirmed keep their old check number and modifier.
                    QFilter qf = new QFilter("id", "in", detailIds);
                    qf.and("checkstatus", QCP.equals, CheckStatusEnum.unConfirm.getCode());
                    Map<String, Object> fieldValues = new HashMap<>(16);
                    fieldValues.put("checkmodifier", userId);
                    fieldValues.put("checkmodifytime", now);
                    fieldValues.put("confirmtype", CheckConfirmTypeEnum.manualCheck.getCode());
                    fieldValues.put("checkstatus", CheckStatusEnum.confirm.getCode());
                    // One check number is generated per call and shared by every detail confirmed
                    // here; the unconfirm branch uses that shared number to find them again.
                    fieldValues.put("chknumber", CheckRecordHelper.genChkNumber());
                    fieldValues.put("diff", diffId);
                    CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), fieldValues, qf);
                }else{
                    // Unconfirm works by check number: it first finds which of the picked details
                    // are confirmed, grouped by main record together with their distinct check
                    // numbers.
                    CheckBizModelQueryParam detailQueryParam = new CheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL);
                    detailQueryParam.getSelectFieldKeys().add("chknumber");
                    detailQueryParam.getSelectFieldKeys().add("mainrecord");
                    detailQueryParam.setFilters(new QFBuilder("id", "in", detailIds).and("checkstatus",QCP.equals, CheckStatusEnum.confirm.getCode()).getFilters());
                    // The HashMultimap drops duplicate check numbers under the same main record,
                    // so each number appears once in the IN list.
                    HashMultimap<Long,String> detailMap = HashMultimap.create();
                    try(DataSet ds = CheckDBServiceHelper.queryDataSet(detailQueryParam)){
                        ds.forEachRemaining(row-> {
                            detailMap.put(row.getLong("mainrecord"), row.getString("chknumber"));
                        });
                    }

                    List<Pair<Map<String, Object>, QFilter>> headRowList = new ArrayList<>(16);
                    Map<String, Object> fieldValues = new HashMap<>(16);
                    fieldValues.put("checkstatus", CheckStatusEnum.unConfirm.getCode());
                    fieldValues.put("confirmtype", CheckConfirmTypeEnum.unCheck.getCode());
                    fieldValues.put("chknumber", " ");
                    // Each filter resets every confirmed detail of that main record that shares a
                    // picked check number, not only the ids passed in. Example: detailIds is {1},
                    // and details 1 and 2 both sit under main record 10 with number A; both return
                    // to unconfirmed with a blank number.
                    detailMap.asMap().forEach((mainRecordId,chkNumbers)-> {
                        QFilter qf = new QFilter("mainrecord", QCP.equals, mainRecordId);
                        qf.and("checkstatus", QCP.equals, CheckStatusEnum.confirm.getCode());
                        qf.and("chknumber", "in", chkNumbers);
                        // All pairs share the same fieldValues map, which is not changed after
                        // this point.
                        headRowList.add(Pair.onePair(fieldValues, qf));
                    });
                    // Skipped when none of the picked details was confirmed, so no empty batch
                    // update is issued.
                    if (!headRowList.isEmpty()) {
                        CheckDBServiceHelper.updateMult(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL), headRowList);
                    }
                }
                // Summary rows are recomputed after the detail update, so the reloaded details
                // carry the status just written.
                CheckBizModelQueryParam mainQueryParam = new CheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKSUM);
                mainQueryParam.getSelectFieldKeys().add("id");
                mainQueryParam.getSelectFieldKeys().add("checktmpl");
                mainQueryParam.getSelectFieldKeys().add("fentity");
                mainQueryParam.getSelectFieldKeys().add("flcp");
                mainQueryParam.setFilters(new QFBuilder("id", "in", headIds).getFilters());
                // When confirming, summaries that are already confirmed are left out; when
                // unconfirming, all listed summaries are reloaded.
                if (isAudit){
                    mainQueryParam.setFilters(new QFBuilder("id", "in", headIds).add("checkstatus", "not in", CheckStatusEnum.confirm.getCode()).getFilters());
                }else{
                    mainQueryParam.setFilters(new QFBuilder("id", "in", headIds).getFilters());
                }
                DynamicObjectCollection rows = CheckDBServiceHelper.load(mainQueryParam);
                // Nothing is recomputed when no summary matches, for example when every listed
                // summary was already confirmed.
                if (CollectionUtils.isNotEmpty(rows)) {
                    CheckBizModelQueryParam detailQueryParam = new CheckBizModelQueryParam(sceneId, CheckMainModelTypeEnum.CHECKDETAIL);
                    detailQueryParam.getSelectFieldKeys().addAll(Sets.newHashSet(BaseDataFieldEnum.VOUCHER_FIELD_FDEBITLOCAL.getField(), BaseDataFieldEnum.VOUCHER_FIELD_FCREDITLOCAL.getField(), BaseDataFieldEnum.VOUCHER_FIELD_FSUMMARYLOCAL.getField()));
                    detailQueryParam.getSelectFieldKeys().add("dseq");
                    detailQueryParam.getSelectFieldKeys().add("fentity");
                    detailQueryParam.getSelectFieldKeys().add("flcp");
                    detailQueryParam.getSelectFieldKeys().add("mainrecord");
                    detailQueryParam.getSelectFieldKeys().add("checkstatus");
                    detailQueryParam.setFilters(new QFBuilder("mainrecord", "in", rows.stream().map(p -> p.getLong("id")).collect(Collectors.toSet())).getFilters());
                    // Details are grouped by their main record id, so each summary gets its own
                    // list.
                    Map<Long, List<DynamicObject>> detailRowMap = CheckDBServiceHelper.load(detailQueryParam).stream().collect(Collectors.groupingBy(p -> p.getLong("mainrecord.id")));
                    List<Pair<Map<String, Object>, QFilter>> headRowList = new ArrayList<>(16);
                    long sumId;
                    for (DynamicObject sum : rows) {
                        sumId = sum.getLong("id");
                        List<DynamicObject> detailList = detailRowMap.get(sumId);
                        // A summary with no details, or whose template cannot be loaded, keeps its
                        // stored values.
                        if(CollectionUtils.isEmpty(detailList)){
                            continue;
                        }
                        CheckTmpl checkTmpl = CheckTmplHelper.getCheckTmpl(sum.getLong("checktmpl.id"));
                        if (checkTmpl == null) {
                            continue;
                        }
                        // The values written below, including checkstatus and diffamount, are read
                        // back from sum after this call, so they are whatever it leaves on that
                        // object.
                        CheckRecordHelper.doCalculateSumAmount(sum, detailList, checkTmpl);
                        Map<String, Object> detailFieldValues = new HashMap<>(16);
                        // The summary status is taken from the recalculation rather than set from
                        // isAudit; only confirmtype follows isAudit.
                        detailFieldValues.put("checkstatus", sum.get("checkstatus"));
                        detailFieldValues.put("confirmtype", (isAudit ? CheckConfirmTypeEnum.manualCheck.getCode() : CheckConfirmTypeEnum.unCheck.getCode()));
                        detailFieldValues.put("checkmodifier", userId);
                        detailFieldValues.put("checkmodifytime", now);
                        for (String field : CheckRecordHelper.amountFields) {
                            detailFieldValues.put(field, sum.get(field));
                        }
                        detailFieldValues.put("diffamount", sum.get("diffamount"));
                        // Each summary is updated through its own id filter, and all of them go
                        // into one updateMult call on the summary model.
                        headRowList.add(Pair.onePair(detailFieldValues, new QFilter("id", "=", sum.getLong("id"))));
                    }
                    if (!headRowList.isEmpty()) {
                        CheckDBServiceHelper.updateMult(new CheckBizModelMultParam(sceneId, CheckMainModelTypeEnum.CHECKSUM), headRowList);
                    }
                }
            }
        );
        // Nothing is appended to checkResult in this method, so the returned result carries no
        // errors or messages from it.
        return ObjectSerialUtil.toByteSerialized(checkResult);
    }

    /**
     * Deserializes a CheckParam, runs the check and returns the serialized result. Any Throwable,
     * including a bad or wrongly typed payload, becomes error text in the result instead of
     * propagating.
     */
    @Override
    public String doCheck(String param) {
        CheckResult checkResult = new CheckResult();
        try{
            CheckParam checkParam = (CheckParam)ObjectSerialUtil.deSerializedBytes(param);
            checkResult.append(CheckRecordHelper.doCheck(checkParam));
        }catch(Throwable t){
            checkResult.addError(ThrowableHelper.toString(t));
        }
        return ObjectSerialUtil.toByteSerialized(checkResult);
    }

    /**
     * Same pattern as doCheck, but the work goes to balance generation.
     */
    @Override
    public String genBalance(String param) {
        CheckResult checkResult = new CheckResult();
        try{
            CheckParam checkParam = (CheckParam)ObjectSerialUtil.deSerializedBytes(param);
            checkResult.append(CheckBalanceHelper.genBalance(checkParam));
        }catch(Throwable t){
            checkResult.addError(ThrowableHelper.toString(t));
        }
        return ObjectSerialUtil.toByteSerialized(checkResult);
    }

    /**
     * Runs elimination from a serialized parameter map keyed by the PARAM_ constants and returns
     * the serialized CheckResult.
     */
    @Override
    public String doElim(String param) {
        CheckResult checkResult = new CheckResult();
        try{
            Map<String,Object> excuteParams = (Map)ObjectSerialUtil.deSerializedBytes(param);
            Long sceneId = IDUtils.toLong2(excuteParams.get(PARAM_SCENE));
            Long orgStructPlanId = IDUtils.toLong2(excuteParams.get(PARAM_ORGSTRUCTPLAN));
            Long periodId = IDUtils.toLong2(excuteParams.get(PARAM_PERIOD));
            Long checkId = IDUtils.toLong2(excuteParams.get(PARAM_CHECKTMPLID));
            Long elimId = IDUtils.toLong2(excuteParams.get(PARAM_ELIMTMPLID));
            // Unchecked casts: orgSimple and mergeOrgs go into the context as given, and are null
            // if their key is absent.
            Map<Long,String> orgSimple = (Map)excuteParams.get(PARAM_ORGSIMPLE);
            Map<Long,String> mergeOrgs = (Map)excuteParams.get(PARAM_MERGEORGS);

            CheckElimService checkElimService = new CheckElimService(
                    new CheckElimContext(
                       sceneId,  orgStructPlanId,  periodId,  checkId,  elimId,  orgSimple, mergeOrgs));
            // The result is read only after excuteElim returns, so when it throws, checkResult
            // holds only the error text.
            checkElimService.excuteElim();
            checkResult.append(checkElimService.getCheckResult());
        }catch(Throwable t){
            // Business exceptions contribute only their message; any other Throwable is stored as
            // its full text through ThrowableHelper.
            if(t instanceof KDBizException){
                checkResult.addError(t.getMessage());
            }else{
                checkResult.addError(ThrowableHelper.toString(t));
            }
        }
        return ObjectSerialUtil.toByteSerialized(checkResult);
    }

    /**
     * Marks elimination rows as pushed or push-failed, or resets them on withdrawal, for the scene
     * given under "checkscene".
     */
    @Override
    public void updatePushStatus(Map<String, Object> params) {
        // The "checkscene" value is cast to Long, so it must be a Long. When no scene route comes
        // back, the call ends with a KDBizException before any update.
        SceneRouteBean sceneRouteBean = CheckSceneServiceHelper.loadSceneRoute((Long)params.get("checkscene"));
        if (sceneRouteBean == null) {
            throw new KDBizException(ResManager.loadKDString("对账情景Id不能为空","EpmlCheckMsServiceImpl_1","epm-epml-mservice",new Object[0]));
        }
        // Only Boolean.TRUE means push; a missing, null or any other value takes the withdraw
        // branch.
        boolean isPush = Boolean.TRUE.equals(params.get("ispush"));
        // Ids are copied into a set, which drops duplicates; a missing list becomes an empty set.
        Set<Object> successIds = params.get("successIds") == null ? Sets.newHashSet() : new HashSet<>((Collection)params.get("successIds"));
        if(isPush){//推送
            Set<Object> errorIds = params.get("errorIds") == null ? Sets.newHashSet() : new HashSet<>((Collection)params.get("errorIds"));
            if (CollectionUtils.isNotEmpty(successIds)) {
                Map<String,Object>  fieldValues = MapInitHelper.ofMap("fpushstatus", CheckElimPushStatusEnum.PUSHED.getStatus());
                // Ids are passed to batchConsumeInByMaxSize with a limit of 20000. Each chunk
                // updates both the rows with those ids and the rows whose mainrecord is one of
                // them, so heads and their child rows get the same status.
                CheckDBServiceHelper.batchConsumeInByMaxSize(successIds, 20000, childIds ->{
                    // Guards against an IN filter with no values.
                    if (CollectionUtils.isNotEmpty(childIds)) {
                        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("id", "in", childIds));
                        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("mainrecord", "in", childIds));
                    }
                });
            }
            // Failed ids get the error status through the same two updates.
            if (CollectionUtils.isNotEmpty(errorIds)) {
                Map<String,Object>  fieldValues = MapInitHelper.ofMap("fpushstatus", CheckElimPushStatusEnum.PUSHERROR.getStatus());
                CheckDBServiceHelper.batchConsumeInByMaxSize(errorIds, 20000, childIds ->{
                    if (CollectionUtils.isNotEmpty(childIds)) {
                        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("id", "in", childIds));
                        CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("mainrecord", "in", childIds));
                    }
                });
            }
        }else{//撤回
            // Withdrawal uses successIds only and ignores errorIds. Besides the unpushed status,
            // it sets the task id to 0 and the batch number and process to a single space.
            Map<String,Object>  fieldValues = MapInitHelper.ofMap("fpushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus(),"felttaskid", 0,"fbatchno", " ","fprocess", " ");
            CheckDBServiceHelper.batchConsumeInByMaxSize(successIds, 20000, childIds ->{
                if (CollectionUtils.isNotEmpty(childIds)) {
                    CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("id", "in", childIds));
                    CheckDBServiceHelper.update(new CheckBizModelMultParam(sceneRouteBean.getSceneId(), CheckMainModelTypeEnum.ELIMINATE), fieldValues, new QFilter("mainrecord", "in", childIds));
                }
            });
        }
    }
}
