package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class MainModelServiceHelper {

    public static DynamicObject getLink(String linkNumber) {
        throw new UnsupportedOperationException();
    }
}
