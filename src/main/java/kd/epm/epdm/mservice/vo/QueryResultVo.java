/*
 * Serializable holder for a query result: two lists of Object arrays, dataindex and rows, plus a
 * string-keyed map named diagramParamMap. Setters store the given references as they are and
 * getters return them, so callers share the same lists and map.
 */
package kd.epm.epdm.mservice.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class QueryResultVo implements Serializable {

    private List<Object[]> dataindex;

    private List<Object[]> rows;

    private Map<String, Object> diagramParamMap;

    public List<Object[]> getDataindex() {
        return dataindex;
    }

    public void setDataindex(List<Object[]> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public Map<String, Object> getDiagramParamMap() {
        return diagramParamMap;
    }

    public void setDiagramParamMap(Map<String, Object> diagramParamMap) {
        this.diagramParamMap = diagramParamMap;
    }
}
