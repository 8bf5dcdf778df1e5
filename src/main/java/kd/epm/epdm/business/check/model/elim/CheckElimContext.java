/*
 * Immutable holder of the ids and organization maps that an elimination run works with. Values are
 * kept exactly as passed, so the two maps are shared with the caller rather than copied, and any
 * field may be null because all are object types.
 */
package kd.epm.epdm.business.check.model.elim;

import java.util.Map;

/**
 * 抵销执行上下文
 */
public class CheckElimContext {

    private final Long sceneId;

    private final Long orgStructPlanId;

    private final Long periodId;

    private final Long checkTmplId;

    private final Long elimTmplId;

    /**
     * Keyed by organization id; the String values come from the caller and are not interpreted
     * here.
     */
    private final Map<Long, String> orgSimple;

    private final Map<Long, String> mergeOrgs;

    public CheckElimContext(Long sceneId, Long orgStructPlanId, Long periodId, Long checkTmplId, Long elimTmplId,
                            Map<Long, String> orgSimple, Map<Long, String> mergeOrgs) {
        this.sceneId = sceneId;
        this.orgStructPlanId = orgStructPlanId;
        this.periodId = periodId;
        this.checkTmplId = checkTmplId;
        this.elimTmplId = elimTmplId;
        this.orgSimple = orgSimple;
        this.mergeOrgs = mergeOrgs;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCheckTmplId() {
        return checkTmplId;
    }

    public Long getElimTmplId() {
        return elimTmplId;
    }

    public Map<Long, String> getOrgSimple() {
        return orgSimple;
    }

    public Map<Long, String> getMergeOrgs() {
        return mergeOrgs;
    }
}
