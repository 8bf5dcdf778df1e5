/*
 * Immutable pair of a check scene id and a table type: the type picks the entity, and the scene id
 * limits rows to that scene.
 */
package kd.epm.epdm.business.check.model.ddl;

import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账情景下要写的表：明细、汇总或抵销表
 */
public class CheckBizModelMultParam {

    private final long sceneId;

    private final CheckMainModelTypeEnum type;

    public CheckBizModelMultParam(long sceneId, CheckMainModelTypeEnum type) {
        this.sceneId = sceneId;
        this.type = type;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getType() {
        return type;
    }
}
