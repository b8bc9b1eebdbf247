import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.nio.file.Files;
import java.nio.file.Path;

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
    private static final String TOPOLOGY = "sw001.eth1 sw002.eth1\nsw002.eth2 sw003.eth1\nsw003.eth2 sw001.eth2\n";

    @TempDir
    Path dir;
    private Process main;

    private void start(String policy, String rules) throws IOException {
        Path config = Files.createDirectories(dir.resolve("networkconfig"));
        Files.writeString(config.resolve("odlconfig.txt"), CONFIG);
        Files.writeString(config.resolve("odltopo.txt"), TOPOLOGY);
        Files.writeString(config.resolve("policy.txt"), "reachability:\n" + policy);
        writeRules(rules);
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
        for (int tries = 0; ; tries++) {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                assertEquals(200, response.statusCode());
                return JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (ConnectException e) {
                if (!main.isAlive() || tries == 200) {
                    throw new AssertionError("Main does not serve: " + Files.readString(dir.resolve("main.log")), e);
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterEach
    void stop() throws InterruptedException {
        main.destroy();
        main.waitFor();
    }

    @Test
    void startServesVerify() throws Exception {
        start("sw001 sw003 10.0.1.0/24\n", "$devicename sw001\n10.0.1.0/24 eth2\n");

        JsonObject answer = verify();

        assertTrue(answer.has("loop_free_data"));
        assertTrue(answer.has("repair_data"));
    }
}
