// Base-library replacement (kd.epm.epbs): a business model of an EPM model.
package kd.epm.epbs.common.model.bean;

import java.util.Map;

public class BizModelBean {

    public String getCube() {
        throw new UnsupportedOperationException();
    }

    public boolean isMddx() {
        throw new UnsupportedOperationException();
    }

    public boolean isMultiAndNotExtModel() {
        throw new UnsupportedOperationException();
    }

    public IBizModelDim getBizModelDim(String dimNumber) {
        throw new UnsupportedOperationException();
    }

    public Map<String, IBizModelDim> getBizModelDimMap() {
        throw new UnsupportedOperationException();
    }
}
