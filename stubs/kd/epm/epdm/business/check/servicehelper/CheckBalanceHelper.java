// Plain stand-in of the balance generation engine: reconciliation balances.
package kd.epm.epdm.business.check.servicehelper;

import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckBalanceHelper {

    public static CheckResult genBalance(CheckParam param) {
        throw new UnsupportedOperationException();
    }
}
