package kd.epm.epdm.mservice;

import kd.bos.algo.DataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

public interface MDDQueryService {
    /**
     * Opens a query and returns its session; queryStream reads it in batches and close
     * releases it.
     */
    Long connect(String cube, Long modelId, MDDQueryParam cfg);

    EPDMDataResponse<MDDStreamData> queryStream(Long session, int batchSize);

    /**
     * One-shot query returning a DataSet, with no connect or close.
     */
    EPDMDataResponse<DataSet> queryWithR2C(Long modelId, Long bizModelId, MDDQueryParam param);

    void close(Long session);
}
