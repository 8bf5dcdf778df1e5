// Plain stand-in of the elimination engine: elimination run of a check scene.
package kd.epm.epdm.business.check.service;

import kd.epm.epdm.business.check.model.elim.CheckElimContext;
import kd.epm.epdm.common.check.model.CheckResult;

public class CheckElimService {

    private final CheckElimContext ctx;

    public CheckElimService(CheckElimContext ctx) {
        this.ctx = ctx;
    }

    public void excuteElim() {
        throw new UnsupportedOperationException();
    }

    public CheckResult getCheckResult() {
        throw new UnsupportedOperationException();
    }
}
