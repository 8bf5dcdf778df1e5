/*
 * Upgrade hook that adds permission items for one model-level administrator role across the ISC,
 * ISCX, EPML and EPDM app types, then runs two further permission upgrades. Each step sits in its
 * own try block, so a failure is logged and the next step still runs. The hook always returns an
 * empty UpgradeResult.
 */
package kd.epm.epdm.mservice.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.business.upgrade.EpmlAdminPermItemUpgrade;
import kd.epm.epdm.common.enums.AppTypeEnum;

/**
* @Description: 补指标体系管理员角色权限分类的管理员
**/
@SDKMsService
public class EpdmRolePermItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(EpdmRolePermItemUpgradeService.class);

    public static final String MODEL_ADMIN_ROLE_ID = "4KRWH/NGY98+";//模型级指标管理员角色
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        //补权限，单独函数，每个部分独立处理
        try {
            EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.ISC, MODEL_ADMIN_ROLE_ID);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        try {
            EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.ISCX,MODEL_ADMIN_ROLE_ID);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        try {
            // EPML and EPDM come from the epbs AppTypeEnum, while ISC and ISCX above use the epdm
            // one.
            EpbsFuncPermHelper.upgradeModelRolePermItem(kd.epm.epbs.common.enums.AppTypeEnum.EPML, MODEL_ADMIN_ROLE_ID);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        try {
            EpbsFuncPermHelper.upgradeModelRolePermItem(kd.epm.epbs.common.enums.AppTypeEnum.EPDM, MODEL_ADMIN_ROLE_ID);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        try {
            // These two calls share a try block, so if the first throws, the
            // EpmlAdminPermItemUpgrade run is skipped.
            EpbsFuncPermHelper.appendEbpsPermItem2FuncRole(MODEL_ADMIN_ROLE_ID);
            new EpmlAdminPermItemUpgrade().excute();
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }

        return new UpgradeResult();
    }
}
