/*
 * Decides whether EPDM is licensed, either for a user or as a whole. Each check returns true at
 * once if the "8.0" licence version check passes. Otherwise it reads the LICENCE_EPDM_APPS
 * setting, ";"-separated "appId:bizObj" entries, and tests entries in order whose app id passes
 * checkAppId. It stops at the first success and returns false when the setting is empty.
 */
package kd.epm.epdm.mservice.impl;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.mservice.EpdmLicenceControlService;

@SDKMsService
public class EpdmLicenceControlServiceImpl implements EpdmLicenceControlService {

    @Override
    public Boolean check(Long userId) {
        if(checkVersion()){
            return true;
        }
        boolean isCheck = false;
        String licences = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPDM.getAppId(), AppConfigPropEnum.LICENCE_EPDM_APPS);
        if (StringUtils.isEmpty(licences)) {
            return isCheck;
        }
        for (String applicence : licences.split(";")) {
            String[] applicenceInfos = applicence.split(":");
            // This per-user check needs the part after the colon as the business object, so each
            // entry must contain a colon.
            if (LicenceControl.checkAppId(applicenceInfos[0])) {
                isCheck = new LicenceControl().checkByAppAndBizObj2(applicenceInfos[0], applicenceInfos[1], userId);
            }
            if (isCheck) {
                break;
            }
        }
        return isCheck;
    }
    @Override
    public Boolean check(){
        if(checkVersion()){
            return true;
        }
        boolean isCheck = false;
        String licences = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPDM.getAppId(), AppConfigPropEnum.LICENCE_EPDM_APPS);
        if(StringUtils.isEmpty(licences)){
            return isCheck;
        }
        for(String applicence : licences.split(";")){
            String[] applicenceInfos = applicence.split(":");
            if(LicenceControl.checkAppId(applicenceInfos[0])){
                // Unlike the per-user check, this uses only the app id and checks its licensed
                // modules.
                isCheck = new LicenceControl().checkLicenseModules(applicenceInfos[0]);
            }
            if(isCheck){
                break;
            }
        }
        return isCheck;
    }

    /**
     * Shared short-circuit for both checks.
     */
    protected boolean checkVersion(){
        return LicenceControl.checkLicenseVersion("8.0");
    }
}
