// Host platform stand-in (kd.bos): a logger.
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable t);

    void error(String message);

    void info(String message);
}
