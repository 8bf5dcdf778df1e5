// Plain stand-in of the OLAP server: builds the query of a business model's cube.
package kd.epm.epbs.business.mservice.helper;

import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.SQLBuilder;

public class BizModelQueryServiceHelper {
    public static SQLBuilder buildSql(String cube, int top, boolean multiAndNotExtModel, MDDQueryParam cfg) {
        throw new UnsupportedOperationException();
    }
}
