// Plain stand-in of the integration engine: output and import batches of an integration (extension target).
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DIExIntegrationService extends DIIntegrationService {

    public DIExIntegrationService(DIIntegrateContext ctx) {
        super(ctx);
    }
}
