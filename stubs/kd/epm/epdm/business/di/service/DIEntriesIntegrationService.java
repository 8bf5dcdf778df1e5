// Plain stand-in of the integration engine: output and import batches of an integration (detail-ledger entries target).
package kd.epm.epdm.business.di.service;

import kd.epm.epdm.business.di.ctx.DIIntegrateContext;

public class DIEntriesIntegrationService extends DIIntegrationService {

    public DIEntriesIntegrationService(DIIntegrateContext ctx) {
        super(ctx);
    }
}
