// Base-library replacement (kd.epm.epbs): keys of app configuration properties.
package kd.epm.epbs.common.configuration.enums;

public enum AppConfigPropEnum {
    LICENCE_EPDM_APPS
}
