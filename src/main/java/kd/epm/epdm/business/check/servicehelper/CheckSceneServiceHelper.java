/*
 * Confirms that a check scene exists and returns a route bean carrying its id.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;

public class CheckSceneServiceHelper {

    /**
     * 无 id 或情景不存在时为 null
     */
    public static SceneRouteBean loadSceneRoute(Long sceneId) {
        if (sceneId == null) {
            return null;
        }
        // Only the id column is read, through a single query per call.
        DynamicObject scene = QueryServiceHelper.queryOne("epdm_checkscene", "id", new QFilter("id", QCP.equals, sceneId).toArray());
        return scene == null ? null : new SceneRouteBean(scene.getLong("id"));
    }
}
