// Plain stand-in of the integration engine: output and import batches of an integration (EPM target).
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DIIntegrationService {

    protected final DIIntegrateContext ctx;

    public DIIntegrationService(DIIntegrateContext ctx) {
        this.ctx = ctx;
    }

    public void doOutput(Integer offset, String mark, Integer batchNumber, String convertTable) {
        throw new UnsupportedOperationException();
    }

    public void dohand(Integer offset, String mark, Integer batchNumber) {
        throw new UnsupportedOperationException();
    }
}
