// Plain stand-in of the union-model engine: union model of a data model and a report business model.
package kd.epm.epdm.business.integratedmode;

public class EmrIntegratedModelHelper {

    public static boolean saveFromEmr(Long dataModelId, Long bizModelId) {
        throw new UnsupportedOperationException();
    }
}
