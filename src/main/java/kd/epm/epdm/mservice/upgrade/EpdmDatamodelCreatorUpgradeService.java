/*
 * Upgrade hook that fills in the creator of EPDM data models whose fcreatorid is 0, copying it
 * from the source model each one was built from. It reads the model-to-source mapping from the
 * preset table, looks up the sources' creators in t_iscx_res_main over EPDMConstant.EIP_DB_ROUTE,
 * then batch-updates t_epdm_dm_main on the EPDM route. Errors are logged and do not fail the
 * upgrade.
 */
package kd.epm.epdm.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.util.D;

/**
* @Description: 处理epdm数据模型的创建人不对的问题
**/
@SDKMsService
public class EpdmDatamodelCreatorUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(EpdmDatamodelCreatorUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Any failure is only logged; the hook returns an empty UpgradeResult either way.
        try {
            upgrade();
        } catch (Exception e) {
            log.error("EpdmDatamodelCreatorUpgradeService error",e);
        }

        return new UpgradeResult();
    }

    /**
     * 升级datamodel的创建人与来源模型一致
     */
    private void upgrade() {
        DBRoute epdmDBRoute = EPDMConstant.getDBRoute();
        DataSet dataSet = null;
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Long> creatorMap = new HashMap<>(16);
        try {
            //查询创建人需要修复的模型和来源模型的映射关系
            String idMapSql = "select fmainmodel,fdatamodel from t_epdm_dm_preset where fdatamodel<>0 and " +
                    "fmainmodel in (select fid from t_epdm_dm_main where fcreatorid=0)";
            // distinct drops repeated pairs; if one main model still has several source models,
            // the last row read overwrites the earlier ones in idMap.
            dataSet = DB.queryDataSet("upgrade.t_epdm_dm_preset", epdmDBRoute, idMapSql).distinct();
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                idMap.put(next.getLong("fmainmodel"), next.getLong("fdatamodel"));
            }
            dataSet.close();
            // There is nothing to repair, so the second query and the update are skipped.
            if (idMap.isEmpty()) {
                return;
            }
            //根据来源模型查询来源模型的创建人
            String getCreatorSql = "select fid,fcreator from t_iscx_res_main where fid in ("+ D.joinAsk(idMap.size()) +")";
            // Source ids may repeat when several models share one source; the placeholder count is
            // built from the same map size, so the two stay in step.
            Object[] params = idMap.values().toArray(new Long[0]);
            dataSet = DB.queryDataSet("upgrade.t_iscx_res_main", EPDMConstant.EIP_DB_ROUTE, getCreatorSql,params);

            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                creatorMap.put(next.getLong("fid"), next.getLong("fcreator"));
            }
            //将来源模型的创建人更新到当前模型的创建人
            List<Object[]> paramsList = new ArrayList<>(idMap.size());
            for (Map.Entry<Long, Long> entry : idMap.entrySet()) {
                // A model whose source model was not found keeps fcreatorid 0.
                if (creatorMap.containsKey(entry.getValue())) {
                    paramsList.add(new Object[]{creatorMap.get(entry.getValue()), entry.getKey()});
                }
            }
            // The fcreatorid=0 guard keeps a rerun from overwriting a creator that has since been
            // set.
            String updateSql ="update t_epdm_dm_main set fcreatorid=? where fcreatorid=0 and fid=?";
            DB.executeBatch(epdmDBRoute,updateSql,paramsList);
        } catch (Exception e) {
            log.error("EpdmDatamodelCreatorUpgradeService error",e);
        } finally {
            if(null != dataSet){
                dataSet.close();
            }
            idMap.clear();
            creatorMap.clear();
        }
    }
}
