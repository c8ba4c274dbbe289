package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.stream.Stream;

/**
 * Gives the tests a node home of their own: a copy of the shipped home/node1 in a temporary
 * folder, with a copy of the stand-ins that the tests may edit, set as tfa.home before the
 * daemon's classes load.
 */
public class TestHome {

    public static final File PROJECT = new File(System.getProperty("user.dir"));

    private static File home;

    public static synchronized File init() {
        if (home == null) {
            try {
                home = copy(new File(PROJECT, "home/node1"), Files.createTempDirectory("tfahome").toFile());
                File stubs = new File(home, "stubs");
                new ProcessBuilder("cp", "-r", new File(PROJECT, "stubs").getPath(), stubs.getPath()).start().waitFor();
                File settings = new File(home, "tfa.properties");
                Files.writeString(settings.toPath(), Files.readString(settings.toPath())
                    .replace(new File(PROJECT, "stubs").getPath(), stubs.getPath()));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("tfa.home", home.getPath());
        }
        return home;
    }

    /**
     * A record of the given field names and values.
     */
    public static HashMap<String, String> row(String... kv) {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put(kv[i], kv[i + 1]);
        }
        return row;
    }

    /**
     * Copies a home, with the stand-in paths of its settings made absolute.
     */
    public static File copy(File from, File to) throws IOException {
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File settings = new File(to, "tfa.properties");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath())
            .replace("../../stubs", new File(PROJECT, "stubs").getPath()));
        return to;
    }
}
