// Stand-in of the platform class kd.bos.logging.Log: the logger interface the project writes to.
package kd.bos.logging;

public interface Log {

    boolean isWarnEnabled();

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
