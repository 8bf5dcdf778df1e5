// Plain stand-in of the function permission service: upgrade steps of the model admin role's permission items.
package kd.epm.epbs.business.permission.funcPerm;

public class EpbsFuncPermHelper {
    public static void upgradeModelRolePermItem(kd.epm.epdm.common.enums.AppTypeEnum app, String roleId) {
        throw new UnsupportedOperationException();
    }

    public static void upgradeModelRolePermItem(kd.epm.epbs.common.enums.AppTypeEnum app, String roleId) {
        throw new UnsupportedOperationException();
    }

    public static void appendEbpsPermItem2FuncRole(String roleId) {
        throw new UnsupportedOperationException();
    }
}
