package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Finds and runs the commands that the handlers read.
 */
public class HandlersUtil {

    private static final long TIMEOUT_SECONDS = 60;

    /**
     * The path of a command in the command search path of the settings (command.path, system
     * folders by default; a relative folder is taken from the home), or its bare name.
     */
    public static String getCommandLocation(String name) {
        for (String dir : Properties.get("command.path", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin").split(":")) {
            File file = new File(dir, name);
            if (!new File(dir).isAbsolute()) {
                file = new File(new File(Properties.tfaHome, dir), name);
            }
            if (file.canExecute()) {
                return file.getPath();
            }
        }
        return name;
    }

    /**
     * Runs each shell command line and returns its trimmed output by name.
     */
    public static HashMap<String, String> execCmds(Map<String, String> commands) {
        return exec2Cmds(commands, true);
    }

    /**
     * Runs each command, a shell command line or the words of a command, and returns its output
     * by name, trimmed when asked.
     */
    public static HashMap<String, String> exec2Cmds(Map commands, boolean trim) {
        HashMap<String, String> results = new HashMap<String, String>();
        for (Object entry : commands.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            List<String> command = e.getValue() instanceof String[] ? Arrays.asList((String[]) e.getValue())
                : Arrays.asList("sh", "-c", String.valueOf(e.getValue()));
            String output;
            try {
                output = ExecUtil.run(command, TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception ex) {
                TFACLogger.handlerlogger.error("Running " + command + ": " + ex.getMessage());
                output = "";
            }
            results.put(String.valueOf(e.getKey()), trim ? output.trim() : output);
        }
        return results;
    }
}
