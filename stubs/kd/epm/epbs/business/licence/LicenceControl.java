// Plain stand-in of the licence server: refuses every check.
package kd.epm.epbs.business.licence;

public class LicenceControl {
    public static boolean checkAppId(String appId) {
        return false;
    }

    public static boolean checkLicenseVersion(String version) {
        return false;
    }

    public boolean checkByAppAndBizObj2(String appId, String bizObj, Long userId) {
        return false;
    }

    public boolean checkLicenseModules(String appId) {
        return false;
    }
}
