package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A node of a test cluster: its own home (a copy of home/node1 with the settings given), its
 * daemon started as a user starts it, and the client form that sends it messages.
 */
public class TestNode {

    public static final String PORT = "7310";

    public final String name;

    public final File home;

    private Process daemon;

    public TestNode(String name, String... settings) throws IOException {
        this.name = name;
        this.home = TestHome.copy(new File(TestHome.PROJECT, "home/node1"), Files.createTempDirectory("tfa" + name).toFile());
        File file = new File(home, "tfa.properties");
        StringBuilder text = new StringBuilder(Files.readString(file.toPath()));
        text.append("\nnode.hostname=").append(name).append("\nport=").append(PORT)
            .append("\nnode.node3.address=127.0.0.3\ninterval.telemetry=0\n");
        for (String s : settings) {
            text.append(s).append('\n');
        }
        Files.writeString(file.toPath(), text.toString());
    }

    private List<String> java(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dtfa.home=" + home.getPath(),
            "-cp", System.getProperty("java.class.path"), "oracle.rat.tfa.TFAMain"));
        command.addAll(Arrays.asList(args));
        return command;
    }

    public TestNode start(String address) throws Exception {
        daemon = new ProcessBuilder(java()).redirectErrorStream(true)
            .redirectOutput(new File(home, "daemon.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(address, Integer.parseInt(PORT))) {
                return this;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException(name + " did not start: " + Files.readString(new File(home, "daemon.log").toPath()));
    }

    /**
     * Runs the client with the message's words and returns what it prints.
     */
    public String send(String... words) throws Exception {
        Process client = new ProcessBuilder(java(words)).redirectErrorStream(true).start();
        String out = new String(client.getInputStream().readAllBytes());
        client.waitFor(60, TimeUnit.SECONDS);
        return out;
    }

    /**
     * Sends the message until its reply passes the check, for at most a minute.
     */
    public String await(Predicate<String> check, String... words) throws Exception {
        String out = "";
        for (int i = 0; i < 60 && !check.test(out); i++) {
            Thread.sleep(1000);
            out = send(words);
        }
        return out;
    }

    public void stop() throws InterruptedException {
        if (daemon != null) {
            daemon.destroy();
            daemon.waitFor(20, TimeUnit.SECONDS);
        }
    }
}
