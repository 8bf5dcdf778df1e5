// Base-library replacement (kd.epm.epbs): dimension derivation rule evaluation and its trace info.
package kd.epm.epbs.business.rules.helper;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class DimDerivationHelper {
    /**
     * 调用方把结果当作“不在规则范围内”：true 时跳过该规则
     */
    public static boolean isIn(Map<String, List<String>> ins, String measureFilter, String condition, Map<String, Object> row, Map<String, Object> ctx) {
        throw new UnsupportedOperationException();
    }

    public static RdSaveComInfo getSimpleRdSaveComInfo(long modelId, long bizModelId, long ruleId) {
        throw new UnsupportedOperationException();
    }
}
