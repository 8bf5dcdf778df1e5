package kd.epm.epdm.business.datamodel.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.common.database.BatchEntity;

/**
 * 数据模型增删改查任务
 */
public class DataModelCURDServiceHelper {

    public static long createCUDid(EPDMCUDRequest request) {
        throw new UnsupportedOperationException();
    }

    public static long createMultCUDid(List<EPDMCUDRequest> requests) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> toRequest(Long taskId, Class<T> cls) {
        throw new UnsupportedOperationException();
    }

    public static ValidityResult validity(EPDMCUDRequest request) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> updateMutl(EPDMCUDRequest request, List<BatchEntity> batches) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> create(EPDMCUDRequest request, Long cudId, List<Map<String, Object>> rows) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> update(EPDMCUDRequest request, Long cudId, Map<String, Object> row) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> delete(EPDMCUDRequest request, Long cudId) {
        throw new UnsupportedOperationException();
    }

    public static void updateQueryTaskStatus(Long taskId, String status, EPDMDataRequest request, boolean isQuery) {
        throw new UnsupportedOperationException();
    }

    /**
     * 请求校验结果
     */
    public static class ValidityResult {

        private final String table;

        public ValidityResult(String table) {
            this.table = table;
        }

        public String getTable() {
            return table;
        }
    }
}
