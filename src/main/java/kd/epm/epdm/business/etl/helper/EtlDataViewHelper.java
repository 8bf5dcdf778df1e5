package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class EtlDataViewHelper {

    public static String buildSQLByView(DynamicObject model, String sql, String table) {
        throw new UnsupportedOperationException();
    }
}
