/*
 * Runs Main as a separate JVM against a three-switch network built in a temporary folder, then
 * checks the JSON it returns from GET /verify. start writes the device config, topology,
 * reachability policy and forwarding rules, then launches the process; verify retries the request
 * until Main accepts connections. writeRules can replace the rules while Main runs, and the tests
 * rely on each request reading them again. stop ends the process after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs Main as the README starts it, in a folder of its own with its own networkconfig,
 * and asks GET /verify on port 41420.
 */
class VerifyTest {

    /** Three switches in a ring: sw001-sw002 over eth1, sw002-sw003 and sw003-sw001 over eth2/eth1. */
    private static final String CONFIG = "$devicename sw001\ninterface eth1\ninterface eth2\n"
            + "$devicename sw002\ninterface eth1\ninterface eth2\n"
            + "$devicename sw003\ninterface eth1\ninterface eth2\n";
    /**
     * Each line joins two device.interface ends, so sw001 reaches sw002 on eth1 and sw003 on eth2,
     * sw002 reaches sw001 on eth1 and sw003 on eth2, and sw003 reaches sw002 on eth1 and sw001 on
     * eth2.
     */
    private static final String TOPOLOGY = "sw001.eth1 sw002.eth1\nsw002.eth2 sw003.eth1\nsw003.eth2 sw001.eth2\n";

    /**
     * JUnit gives each test a fresh directory, so one test's files and main.log never reach
     * another.
     */
    @TempDir
    Path dir;
    private Process main;

    /**
     * Policy lines are "from to prefixes" with comma-separated prefixes and get a "reachability:"
     * header. In rule text a "$devicename" line opens a device block of "prefix interface" lines.
     */
    private void start(String policy, String rules) throws IOException {
        Path config = Files.createDirectories(dir.resolve("networkconfig"));
        Files.writeString(config.resolve("odlconfig.txt"), CONFIG);
        Files.writeString(config.resolve("odltopo.txt"), TOPOLOGY);
        Files.writeString(config.resolve("policy.txt"), "reachability:\n" + policy);
        writeRules(rules);
        // The child uses the test JVM's own java binary and classpath, and runs in dir so it finds
        // networkconfig by relative path; its merged output is written to main.log for the error
        // in verify.
        main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "Main")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("main.log").toFile())
                .start();
    }

    private void writeRules(String rules) throws IOException {
        Files.writeString(dir.resolve("networkconfig").resolve("odlrule.txt"), rules);
    }

    private JsonObject verify() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:41420/verify")).build();
        // Only ConnectException is retried, up to 201 attempts 50 ms apart, about ten seconds; a
        // non-200 status or unparsable body fails at once.
        for (int tries = 0; ; tries++) {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode());
                return JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (ConnectException e) {
                // Gives up early if the process has exited, since no later attempt could connect.
                if (!main.isAlive() || tries == 200) {
                    throw new AssertionError("Main does not serve: " + Files.readString(dir.resolve("main.log")), e);
                }
                Thread.sleep(50);
            }
        }
    }

    /** "from to" of each policy in a loop_free_data or repair_data entry. */
    private static List<String> policies(JsonObject data) {
        // Keeps the array's order, so tests comparing these lists also check the order of
        // policies.
        List<String> policies = new ArrayList<>();
        for (JsonElement policy : data.getAsJsonArray("reachability_policies")) {
            policies.add(policy.getAsJsonObject().get("from").getAsString() + " " + policy.getAsJsonObject().get("to").getAsString());
        }
        return policies;
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Waiting for exit frees the port before the next test starts its own Main.
        main.destroy();
        main.waitFor();
    }

    @Test
    void startServesVerify() throws Exception {
        // sw001 sends the prefix straight to sw003 over eth2, so the policy is met.
        start("sw001 sw003 10.0.1.0/24\n", "$devicename sw001\n10.0.1.0/24 eth2\n");

        JsonObject answer = verify();

        assertTrue(answer.has("loop_free_data"));
        assertTrue(answer.has("repair_data"));

        // Each request rereads odlrule.txt; none of them may leave it open.
        verify();
        // toRealPath resolves links in the temporary path so it matches the absolute targets that
        // the Linux /proc/<pid>/fd links hold.
        Path rules = dir.resolve("networkconfig").resolve("odlrule.txt").toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc", String.valueOf(main.pid()), "fd"))) {
            for (Path fd : fds) {
                assertNotEquals(rules, Files.readSymbolicLink(fd));
            }
        }
    }

    @Test
    void loopIsReportedWithThePoliciesItTouchesUntilTheRulesBreakIt() throws Exception {
        start("sw001 sw003 10.0.1.0/24,10.0.3.0/24\nsw002 sw001 10.0.1.0/24\n",
                "$devicename sw001\n10.0.1.0/24 eth1\n10.0.3.0/24 eth1\n$devicename sw002\n10.0.1.0/24 eth1\n10.0.3.0/24 eth2\n");

        JsonObject loops = verify().getAsJsonObject("loop_free_data");

        assertEquals(Set.of("10.0.1.0/24"), loops.keySet());
        JsonObject data = loops.getAsJsonObject("10.0.1.0/24");
        assertEquals(1, data.getAsJsonArray("loops").size());
        List<String> loop = new ArrayList<>();
        data.getAsJsonArray("loops").get(0).getAsJsonArray().forEach(node -> loop.add(node.getAsString()));
        // A closed walk over two switches is written as three names, the first repeated at the
        // end.
        assertEquals(3, loop.size());
        assertEquals(loop.get(0), loop.get(2));
        assertEquals(Set.of("sw001", "sw002"), new HashSet<>(loop));
        assertEquals(List.of("sw001 sw003", "sw002 sw001"), policies(data));

        // The file is reread: sw002 now sends the prefix on to sw003, which drops it.
        writeRules("$devicename sw001\n10.0.1.0/24 eth1\n10.0.3.0/24 eth1\n$devicename sw002\n10.0.1.0/24 eth2\n10.0.3.0/24 eth2\n");
        JsonObject answer = verify();

        assertEquals(0, answer.getAsJsonObject("loop_free_data").size());
        assertEquals(Set.of("10.0.1.0/24"), answer.getAsJsonObject("repair_data").keySet());
    }

    @Test
    void loopFreeRulesReportExactlyTheUnreachablePolicies() throws Exception {
        // Forty extra prefixes on sw001 that no policy names; they must not show up in
        // repair_data.
        StringBuilder rules = new StringBuilder("$devicename sw001\n10.0.1.0/24 eth1\n");
        for (int i = 1; i <= 20; i++) {
            rules.append("10.").append(i).append(".0.0/24 eth1\n10.").append(i).append(".1.0/24 eth1\n");
        }
        rules.append("$devicename sw002\n10.0.1.0/24 eth2\n");
        start("sw001 sw003 10.0.1.0/24,10.0.3.0/24\nsw002 sw001 10.0.1.0/24\n", rules.toString());

        JsonObject answer = verify();

        assertEquals(0, answer.getAsJsonObject("loop_free_data").size());
        JsonObject repair = answer.getAsJsonObject("repair_data");
        assertEquals(Set.of("10.0.1.0/24", "10.0.3.0/24"), repair.keySet());
        assertEquals(List.of("sw002 sw001"), policies(repair.getAsJsonObject("10.0.1.0/24")));
        // The graph lists, per switch, where it sends the prefix: sw001 to sw002, sw002 to sw003.
        // Gson's lenient parser accepts the unquoted names here.
        assertEquals(JsonParser.parseString("{sw001: [sw002], sw002: [sw003], sw003: []}"),
                repair.getAsJsonObject("10.0.1.0/24").get("configuration_graph"));
        assertEquals(List.of("sw001 sw003"), policies(repair.getAsJsonObject("10.0.3.0/24")));
        assertEquals(JsonParser.parseString("{sw001: [], sw002: [], sw003: []}"),
                repair.getAsJsonObject("10.0.3.0/24").get("configuration_graph"));
    }

    @Test
    void twoSwitchesForwardingThePrefixesAlikeMergeTheirClasses() throws Exception {
        StringBuilder rules = new StringBuilder();
        for (String[] device : new String[][] {{"sw001", "eth1"}, {"sw002", "eth2"}}) {
            rules.append("$devicename ").append(device[0]).append("\n");
            for (int i = 1; i <= 5; i++) {
                rules.append("10.0.").append(i).append(".0/24 ").append(device[1]).append("\n");
            }
        }
        start("sw001 sw003 10.0.1.0/24,10.0.5.0/24\nsw003 sw001 10.0.2.0/24\n", rules.toString());

        JsonObject answer = verify();

        assertEquals(0, answer.getAsJsonObject("loop_free_data").size());
        JsonObject repair = answer.getAsJsonObject("repair_data");
        assertEquals(Set.of("10.0.2.0/24"), repair.keySet());
        assertEquals(List.of("sw003 sw001"), policies(repair.getAsJsonObject("10.0.2.0/24")));
    }

    @Test
    void widerPrefixAddedLaterLeavesTheNarrowerOnItsOwnLink() throws Exception {
        // The /24 is listed before the wider /16; the /24 must still go to sw002 on eth1, where it
        // stops, while the /16 alone would have reached sw003 over eth2.
        start("sw001 sw003 10.0.1.0/24\n", "$devicename sw001\n10.0.1.0/24 eth1\n10.0.0.0/16 eth2\n");

        JsonObject repair = verify().getAsJsonObject("repair_data");

        assertEquals(List.of("sw001 sw003"), policies(repair.getAsJsonObject("10.0.1.0/24")));
        assertEquals(JsonParser.parseString("{sw001: [sw002], sw002: [], sw003: []}"),
                repair.getAsJsonObject("10.0.1.0/24").get("configuration_graph"));
    }
}
