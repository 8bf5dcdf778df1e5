// Base-library replacement (kd.epm.epbs): dimension derivation rule evaluation and its trace info.
package kd.epm.epbs.business.rules.helper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.util.D;

public class DimDerivationHelper {
    /**
     * 调用方把结果当作“不在规则范围内”：true 时跳过该规则。
     * ins：维度编码 -> 成员编码（行中列为 "f"+小写维度编码）；measureFilter、condition：“字段 op 值”条件文本，对行求值
     */
    public static boolean isIn(Map<String, List<String>> ins, String measureFilter, String condition, Map<String, Object> row, Map<String, Object> ctx) {
        if (ins != null) {
            for (Map.Entry<String, List<String>> entry : ins.entrySet()) {
                if (!entry.getValue().contains(D.s(row.get("f" + entry.getKey().toLowerCase(Locale.ROOT))))) {
                    return true;
                }
            }
        }
        DynamicObject obj = new DynamicObject(null);
        row.forEach(obj::set);
        for (String text : new String[]{measureFilter, condition}) {
            if (text != null && !text.trim().isEmpty() && !QFilter.of(text).test(obj)) {
                return true;
            }
        }
        return false;
    }

    public static RdSaveComInfo getSimpleRdSaveComInfo(long modelId, long bizModelId, long ruleId) {
        return new RdSaveComInfo(modelId, bizModelId, ruleId);
    }
}
