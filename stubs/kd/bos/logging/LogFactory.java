// Host platform stand-in (kd.bos): loggers that write to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getName();
        return new Log() {
            @Override
            public void error(String message, Throwable t) {
                error(message);
                t.printStackTrace();
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " - " + message);
            }

            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " - " + message);
            }
        };
    }
}
