// Base-library replacement (kd.epm.epbs): upgrade steps that grant a role the permission items of an app.
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应用的权限项存于 perm_permitem（number, app），角色已有的权限项存于 perm_roleperm（role, app, permitem），每个角色每项一行
 */
public class EpbsFuncPermHelper {

    public static void upgradeModelRolePermItem(kd.epm.epdm.common.enums.AppTypeEnum app, String roleId) {
        grant(app.name().toLowerCase(), roleId);
    }

    public static void upgradeModelRolePermItem(kd.epm.epbs.common.enums.AppTypeEnum app, String roleId) {
        grant(app.getAppId(), roleId);
    }

    public static void appendEbpsPermItem2FuncRole(String roleId) {
        grant("epbs", roleId);
    }

    private static void grant(String appId, String roleId) {
        for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "number",
                new QFilter[]{new QFilter("app", "=", appId)})) {
            String number = item.getString("number");
            if (!QueryServiceHelper.exists("perm_roleperm", new QFilter[]{new QFilter("role", "=", roleId),
                    new QFilter("permitem", "=", number)})) {
                DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                perm.set("role", roleId);
                perm.set("app", appId);
                perm.set("permitem", number);
                SaveServiceHelper.save(new DynamicObject[]{perm});
            }
        }
    }
}
