package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epdm.business.di.membermap.model.MDModel;

public class DataModelServiceHelper {

    private static final DataModelServiceHelper INSTANCE = new DataModelServiceHelper();

    public static DataModelServiceHelper get() {
        return INSTANCE;
    }

    public MDModel queryDataModelBizExt(Long dataModelId) {
        throw new UnsupportedOperationException();
    }

    public JSONArray getDataModelFields(DynamicObject epdmDm) {
        throw new UnsupportedOperationException();
    }

    public String getPrimaryKeyField(DynamicObject model) {
        throw new UnsupportedOperationException();
    }
}
