/*
 * Resolves a service name to an implementation instance. Names map to class names gathered once,
 * at class load, from two packages, and an unknown name raises a RuntimeException with a localized
 * message.
 */
package kd.epm.epdm.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

public class ServiceFactory {

	protected static Map<String, String> serviceMap = ServiceFactoryHelper.getServiceMap("kd.epm.epdm.mservice",
			"kd.epm.epdm.unittest");

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			throw new RuntimeException(
					String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_1", "epm-epml-mservice"), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);

	}
}
