// Plain stand-in of the compute scheduler: config of a QUERY job over a business model's cube.
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.epm.epbs.business.mservice.bean.MDDQueryParam;

public class MDDQueryJobConfig {
    public void build(Long modelId, Long bizModelId, MDDQueryParam param) {
        throw new UnsupportedOperationException();
    }
}
