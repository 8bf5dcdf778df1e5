// Plain stand-in of the compute scheduler: test start of the engine.
package kd.epm.epbs.business.dataengine;

public class StartHelper {
    public static void testStart() {
        throw new UnsupportedOperationException();
    }
}
