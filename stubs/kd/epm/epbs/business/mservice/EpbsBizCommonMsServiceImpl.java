// Base-library replacement (kd.epm.epbs): common microservice base of the apps (no members are called).
package kd.epm.epbs.business.mservice;

public class EpbsBizCommonMsServiceImpl {
}
