// Plain stand-in of the integration engine: output and import batches of an integration (table target).
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DITableIntegrationService extends DIIntegrationService {

    public DITableIntegrationService(DIIntegrateContext ctx) {
        super(ctx);
    }
}
