package kd.epm.epml.mservice;

import java.util.Map;

/**
 * Most methods pass serialized strings, not objects. Callers must serialize arguments and
 * deserialize the returned CheckResult with the same utility, ObjectSerialUtil.
 */
public interface EpmlCheckMsService {

    /**
     * doBatchAudit
     * @param params sceneId, diffId, periodId, headIds, detailIds, isAudit
     * @return 序列化 kd.epm.epdm.common.check.model.CheckResult
     */
    public String doBatchAudit(Map<String, Object> params);

    /**
     * 对账
     * @param param 序列化 kd.epm.epdm.business.check.model.record.CheckParam
     * @return 序列化 kd.epm.epdm.common.check.model.CheckResult
     */
    public String doCheck(String param);

    /**
     * 生成余额
     * @param param 序列化 kd.epm.epdm.business.check.model.record.CheckParam
     * @return 序列化 kd.epm.epdm.common.check.model.CheckResult
     */
    public String genBalance(String param);

    /**
     * 抵销
     * @param param 序列化的参数 Map
     * @return 序列化 kd.epm.epdm.common.check.model.CheckResult
     */
    public String doElim(String param);

    /**
     * update push status after push
     * @param params
     */
    void updatePushStatus(Map<String,Object> params);
}
