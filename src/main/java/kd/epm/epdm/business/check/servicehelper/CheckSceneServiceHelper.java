package kd.epm.epdm.business.check.servicehelper;

import kd.epm.epdm.business.check.model.scene.SceneRouteBean;

public class CheckSceneServiceHelper {

    public static SceneRouteBean loadSceneRoute(Long sceneId) {
        throw new UnsupportedOperationException();
    }
}
