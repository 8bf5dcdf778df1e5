// Plain stand-in of the compute scheduler: the planted job trees (tree -> its nodes).
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DAGForest {
    private final Map<String, List<String>> top = new LinkedHashMap<>(4);

    public Map<String, List<String>> getTop() {
        return top;
    }
}
