// Plain stand-in of the compute scheduler: test start of the engine (opens its database).
package kd.epm.epbs.business.dataengine;

import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

public class StartHelper {
    public static void testStart() {
        try {
            DB.getConnection(EPDMConstant.getDBRoute().getRouteKey()).close();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
