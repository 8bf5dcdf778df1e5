/*
 * Looks up a service by name in a map of implementation class names, filled once at class
 * initialization from "kd.epm.epml.mservice", and returns a singleton instance of that class.
 */
package kd.epm.epml.servicehelper;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.mservice.ServiceFactoryHelper;

public class ServiceFactory {
	protected static Map<String, String> serviceMap = ServiceFactoryHelper.getServiceMap(new String[]{"kd.epm.epml.mservice"});
	
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unknown name fails at once with a localized RuntimeException naming the requested
		// service.
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_1", "epm-epbs-mservice", new Object[0]),serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
