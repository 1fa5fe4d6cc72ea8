// Stand-in of the platform class kd.bos.logging.Log: the logger interface the project writes to.
package kd.bos.logging;

public interface Log {

    boolean isWarnEnabled();

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    /** A trailing Throwable among the arguments prints its stack trace. */
    void error(String format, Object... args);

    void error(Throwable t);
}
