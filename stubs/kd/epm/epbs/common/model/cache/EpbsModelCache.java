// Base-library replacement (kd.epm.epbs): business models and dimensions of one EPM model.
package kd.epm.epbs.common.model.cache;

import java.util.Collection;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

public class EpbsModelCache {

    public Collection<BizModelBean> getBizModelCollection() {
        throw new UnsupportedOperationException();
    }

    public BizModelBean getBizModelById(Long bizModelId) {
        throw new UnsupportedOperationException();
    }

    public DimensionBean getDimensionById(Long dimId) {
        throw new UnsupportedOperationException();
    }
}
