package kd.epm.epdm.business.di.datatrace;

import java.util.Map;

/**
 * 按维度成员查询采集时记录的溯源信息
 */
public class DataTrace2FromService {

    protected final long modelId;

    protected final long extModelId;

    protected final String app;

    public DataTrace2FromService(long modelId, long extModelId, String app) {
        this.modelId = modelId;
        this.extModelId = extModelId;
        this.app = app;
    }

    public DataTraceFrom queryDataTraceFrom(Map<String, String> memberMap) {
        throw new UnsupportedOperationException();
    }
}
