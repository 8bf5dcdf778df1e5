// Base-library replacement (kd.epm.epbs): the cached structure of an EPM model.
package kd.epm.epbs.common.model.cache;

public class EpbsModelCacheHelper {

    public static EpbsModelCache get(Long modelId) {
        throw new UnsupportedOperationException();
    }
}
