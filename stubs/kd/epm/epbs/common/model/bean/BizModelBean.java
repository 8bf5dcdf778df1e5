// Base-library replacement (kd.epm.epbs): a business model of an EPM model (cube, flags, and its dims entries).
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BizModelBean {

    private final String cube;

    private final boolean mddx;

    private final boolean multiAndNotExtModel;

    private final Map<String, IBizModelDim> bizModelDimMap = new LinkedHashMap<>();

    public BizModelBean(DynamicObject row) {
        cube = row.getString("cube");
        mddx = row.getBoolean("mddx");
        multiAndNotExtModel = row.getBoolean("multiandnotext");
        for (DynamicObject dim : row.getDynamicObjectCollection("dims")) {
            String number = dim.getString("number");
            String dbFieldName = dim.getString("dbfieldname");
            bizModelDimMap.put(number, new BizModelDim(dim.getLong("dimension"), dbFieldName == null ? "f" + number.toLowerCase(Locale.ROOT) : dbFieldName));
        }
    }

    public String getCube() {
        return cube;
    }

    public boolean isMddx() {
        return mddx;
    }

    public boolean isMultiAndNotExtModel() {
        return multiAndNotExtModel;
    }

    public IBizModelDim getBizModelDim(String dimNumber) {
        return bizModelDimMap.get(dimNumber);
    }

    public Map<String, IBizModelDim> getBizModelDimMap() {
        return bizModelDimMap;
    }

    private static class BizModelDim implements IBizModelDim {

        private final Long dimensionId;

        private final String dbFieldName;

        BizModelDim(Long dimensionId, String dbFieldName) {
            this.dimensionId = dimensionId;
            this.dbFieldName = dbFieldName;
        }

        @Override
        public Long getDimensionId() {
            return dimensionId;
        }

        @Override
        public String getDbFieldName() {
            return dbFieldName;
        }
    }
}
