// Stand-in for the host platform's API (kd.bos): a logger writing to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    /**
     * Always true in this stub, whereas a platform logger answers by the level it is configured
     * with.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " " + message);
    }

    public void info(String format, Object... args) {
        info(format + " " + java.util.Arrays.toString(args));
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " " + message);
    }

    /**
     * Only the exception's toString is printed here, without the stack trace a platform logger
     * writes for an error with a throwable.
     */
    public void error(String message, Throwable e) {
        error(message + " " + e);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }
}
