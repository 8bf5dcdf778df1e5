// Plain stand-in of the post-collection steps: currency of collected balance rows.
package kd.epm.epdm.business.balance;

public class EPMDBalanceServiceHelper {

    public static void fillCurrencyId() {
        throw new UnsupportedOperationException();
    }
}
