/*
 * Scene and period ids for a check run, serializable with a fixed version id; doCheck uses the
 * scene to choose tables and the period to select unconfirmed summary rows.
 */
package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;

/**
 * 对账、生成余额的参数，序列化后由调用方传入
 */
public class CheckParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sceneId;

    private final long periodId;

    public CheckParam(long sceneId, long periodId) {
        this.sceneId = sceneId;
        this.periodId = periodId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public long getPeriodId() {
        return periodId;
    }
}
