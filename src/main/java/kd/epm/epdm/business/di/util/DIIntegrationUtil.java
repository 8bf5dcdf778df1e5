/*
 * Builds default year and period labels from the server's current date.
 */
package kd.epm.epdm.business.di.util;

import java.time.LocalDate;

public class DIIntegrationUtil {

    /** 当前年度，如FY2024 */
    public static String getDefaultYearString() {
        return "FY" + LocalDate.now().getYear();
    }

    /** 当前期间，如M03 */
    public static String getDefaultPeriodString() {
        // %02d pads the month to two digits, so May gives M05.
        return String.format("M%02d", LocalDate.now().getMonthValue());
    }
}
