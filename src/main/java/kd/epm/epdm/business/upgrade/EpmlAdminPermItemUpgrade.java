/*
 * Upgrades function permission items for every admin role of the EPML app. The roles are read from
 * the admin role table filtered by the app's id, and each role is handed to the permission helper
 * in turn.
 */
package kd.epm.epdm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 明细账应用管理员角色权限项升级：各应用的管理员角色存于 perm_adminrole（app, role）
 */
public class EpmlAdminPermItemUpgrade {

    /**
     * With no admin role rows for the app, nothing is upgraded.
     */
    public void excute() {
        for (DynamicObject adminRole : QueryServiceHelper.query("perm_adminrole", "role",
                new QFilter[]{new QFilter("app", "=", AppTypeEnum.EPML.getAppId())})) {
            EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPML, adminRole.getString("role"));
        }
    }
}
