// Stand-in of the platform class kd.bos.logging.LogFactory: gives loggers that print to standard error.
package kd.bos.logging;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Each logger writes one standard-error line per call with no level filtering, so debug prints too
 * and isWarnEnabled is fixed to true.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getName());
    }

    /** Prints "time LEVEL logger - message"; "{}" takes the next argument, a trailing Throwable prints its trace. */
    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public void debug(String format, Object... args) {
            write("DEBUG", format, args);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[]{t});
        }

        private void write(String level, String format, Object[] args) {
            Object[] params = args == null ? new Object[0] : args;
            Throwable thrown = null;
            if (params.length > 0 && params[params.length - 1] instanceof Throwable) {
                thrown = (Throwable) params[params.length - 1];
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int next = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at);
                // A trailing Throwable fills no placeholder: format "a {} b {}" with arguments (5,
                // ex) prints "a 5 b {}", then the trace of ex.
                if (next < params.length && !(thrown != null && params[next] == thrown && next == params.length - 1)) {
                    Object arg = params[next++];
                    sb.append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : arg);
                } else {
                    sb.append("{}");
                }
                from = at + 2;
            }
            sb.append(text.substring(from));
            synchronized (System.err) {
                System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + sb);
                if (thrown != null) {
                    thrown.printStackTrace(System.err);
                }
            }
        }
    }
}
