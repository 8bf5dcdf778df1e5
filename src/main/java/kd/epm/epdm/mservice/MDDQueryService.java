package kd.epm.epdm.mservice;

import kd.bos.algo.DataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

public interface MDDQueryService {
    /**
     * Opens a query and returns its id; queryStream reads it in packs of rowPack rows and close
     * releases it.
     */
    Long connect(String userId, Long modelNumberId, MDDQueryParam params);

    EPDMDataResponse<MDDStreamData> queryStream(Long queryId, int rowPack);

    /**
     * One-shot query returning a DataSet, with no connect or close.
     */
    EPDMDataResponse<DataSet> queryWithR2C(Long modelId, Long modelNumberId, MDDQueryParam params);

    void close(Long queryId);
}
