// Base-library replacement (kd.epm.epbs): business models and dimensions of one EPM model.
package kd.epm.epbs.common.model.cache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

public class EpbsModelCache {

    private final Map<Long, BizModelBean> bizModels = new LinkedHashMap<>();

    private final Map<Long, DimensionBean> dimensions = new LinkedHashMap<>();

    public EpbsModelCache(Collection<DynamicObject> bizModelRows, Collection<DynamicObject> dimensionRows) {
        bizModelRows.forEach(row -> bizModels.put(row.getLong("id"), new BizModelBean(row)));
        dimensionRows.forEach(row -> dimensions.put(row.getLong("id"), new DimensionBean(row)));
    }

    public Collection<BizModelBean> getBizModelCollection() {
        return bizModels.values();
    }

    public BizModelBean getBizModelById(Long bizModelId) {
        return bizModels.get(bizModelId);
    }

    public DimensionBean getDimensionById(Long dimId) {
        return dimensions.get(dimId);
    }
}
