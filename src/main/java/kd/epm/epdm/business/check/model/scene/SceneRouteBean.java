/*
 * Holds the scene id; loadSceneRoute builds it from the id read back from the stored scene.
 */
package kd.epm.epdm.business.check.model.scene;

/**
 * 对账情景到其物理表的路由
 */
public class SceneRouteBean {

    private final Long sceneId;

    public SceneRouteBean(Long sceneId) {
        this.sceneId = sceneId;
    }

    public Long getSceneId() {
        return sceneId;
    }
}
