// Plain stand-in of the integration engine: splits an integration task into batches.
package kd.epm.epdm.business.di.service;

public class DIIntegrateDispatcher2 {

    public static void submitTaskDistribute(IntegrateEntity entity) {
        throw new UnsupportedOperationException();
    }
}
