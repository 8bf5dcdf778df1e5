// Host platform stand-in (kd.bos): filter compare operators.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
}
