/*
 * Upgrade hook that adds permission items for one model-level administrator role under the ISC and
 * ISCX app types. Each call has its own try block, so a failure in the first is logged and the
 * second still runs. The hook always returns an empty UpgradeResult.
 */
package kd.epm.epdm.mservice.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epdm.common.enums.AppTypeEnum;

/**
* @Description: 补指标体系管理员角色权限分类的管理员
**/
@SDKMsService
public class IscxRolePermItemUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(IscxRolePermItemUpgradeService.class);

    public static final String MODEL_ADMIN_ROLE_ID = "44EKL010UKVI";//模型级指标管理员角色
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

        return new UpgradeResult();
    }
}
