// Base-library replacement (kd.epm.epbs): one batch of rows read from a multidimensional query session.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MDDStreamData implements Serializable {
    private Long session;
    private int batchSize;
    private List<Map<String, Object>> rows;
    private boolean hasNext;

    public Long getSession() {
        return session;
    }

    public void setSession(Long session) {
        this.session = session;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
