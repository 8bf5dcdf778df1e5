package kd.epm.epdm.business.etl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * 采集任务（epdm_etl_task）相关查询
 */
public class EPDMETLTaskHelper {

    public static void saveDiConfig(DynamicObject etlTask) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmrRelationTarget(DynamicObject etlTask) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObject qryBizModelById(long bizModelId, String app) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getDimMemberNum(Long modelId, Long bizModelId, String app, DimTypeEnum type, boolean isDbField) {
        throw new UnsupportedOperationException();
    }

    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        throw new UnsupportedOperationException();
    }
}
