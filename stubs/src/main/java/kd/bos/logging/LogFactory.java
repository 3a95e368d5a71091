/*
 * Stand-in for the platform class kd.bos.logging.LogFactory, written from this project's callers.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Hands out loggers that write to java.util.logging under the class name. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            private void log(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int arg = 0;
                int from = 0;
                int at;
                String template = String.valueOf(message);
                while ((at = template.indexOf("{}", from)) >= 0 && arg < args.length) {
                    text.append(template, from, at).append(args[arg++]);
                    from = at + 2;
                }
                text.append(template.substring(from));
                Throwable thrown = null;
                for (; arg < args.length; arg++) {
                    if (args[arg] instanceof Throwable) {
                        thrown = (Throwable) args[arg];
                    } else {
                        text.append(' ').append(args[arg]);
                    }
                }
                logger.log(level, text.toString(), thrown);
            }

            @Override
            public void debug(String message, Object... args) {
                log(Level.FINE, message, args);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, String.valueOf(throwable.getMessage()), throwable);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public boolean isWarnEnabled() {
                return logger.isLoggable(Level.WARNING);
            }
        };
    }
}
