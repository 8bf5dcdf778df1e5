// Base-library replacement (kd.epm.epbs): app configuration read from system properties.
package kd.epm.epbs.common.configuration.factory;

import java.util.Locale;

import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;

public enum ConfigurationContext {
    INSTANCE;

    /**
     * 读取系统属性 kd.appconfig.<appId>.<prop 小写>，未设置时为 null
     */
    public String loadProp(String appId, AppConfigPropEnum prop) {
        return System.getProperty("kd.appconfig." + appId + "." + prop.name().toLowerCase(Locale.ROOT));
    }
}
