// Plain stand-in of the integration engine: output and import batches of an integration (consolidation target).
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DIExBcmIntegrationService extends DIIntegrationService {

    public DIExBcmIntegrationService(DIIntegrateContext ctx) {
        super(ctx);
    }
}
