/*
 * Stand-in for the host platform's log: writes each line to stderr, filling {} with the arguments;
 * a last Throwable that fills no {} is printed with its stack trace.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        int used = 0;
        for (int at = format.indexOf("{}"); at >= 0 && used < args.length; at = format.indexOf("{}", from)) {
            line.append(format, from, at).append(args[used++]);
            from = at + 2;
        }
        System.err.println(line.append(format.substring(from)));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
