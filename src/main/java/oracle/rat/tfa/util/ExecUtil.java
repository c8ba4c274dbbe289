package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands and returns what they print (standard output and error together).
 */
public class ExecUtil {

    /**
     * Runs a shell command line as the given user: through su only when that user is not the one
     * running the daemon. A command still running after the timeout is stopped.
     */
    public static String execCommand(String user, String command, long timeout, TimeUnit unit) throws IOException, InterruptedException {
        if (user == null || user.isEmpty() || user.equals(System.getProperty("user.name"))) {
            return run(List.of("bash", "-c", command), timeout, unit);
        }
        return run(List.of("su", user, "-s", "/bin/bash", "-c", command), timeout, unit);
    }

    /**
     * Runs a command (its words) and returns its output. The command finds the daemon's home in
     * TFA_HOME.
     */
    public static String run(List<String> command, long timeout, TimeUnit unit) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TFA_HOME", Properties.tfaHome);
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (IOException e) {
                // the process was stopped
            }
        });
        reader.start();
        if (!process.waitFor(timeout, unit)) {
            process.destroyForcibly();
            TFACLogger.logger.warn("Command stopped after " + timeout + " " + unit + ": " + command);
        }
        reader.join(1000);
        synchronized (output) {
            return output.toString();
        }
    }
}
