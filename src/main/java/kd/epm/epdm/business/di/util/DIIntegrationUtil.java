package kd.epm.epdm.business.di.util;

public class DIIntegrationUtil {

    public static String getDefaultYearString() {
        throw new UnsupportedOperationException();
    }

    public static String getDefaultPeriodString() {
        throw new UnsupportedOperationException();
    }
}
