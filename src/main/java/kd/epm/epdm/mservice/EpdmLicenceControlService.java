/*
 * Declares two licence checks, one scoped to an application id, both returning Boolean.
 */
package kd.epm.epdm.mservice;

public interface EpdmLicenceControlService {

    Boolean check(Long applicationId);

    Boolean check();
}
