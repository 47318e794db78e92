package com.evlevo.economyx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlevo.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the stand-in server on the plug-in's classes in a test folder, as the console does, and
 * acts as players through console lines.
 */
final class TestServer {

    private final Path dir;
    private final StringBuffer printed = new StringBuffer();
    private StandInServer host;

    /**
     * settings are pairs of a settings file name and its text, written before the start, for
     * example "claims", "cost: '25'".
     */
    TestServer(Path dir, String... settings) throws Exception {
        this.dir = dir;
        for (int index = 0; index < settings.length; index += 2) {
            write("config/" + settings[index] + ".yml", settings[index + 1]);
        }
        start();
    }

    void write(String path, String text) throws Exception {
        Path file = dataFolder().resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    Path dataFolder() {
        return dir.resolve("plugins/EconomyX");
    }

    private void start() throws Exception {
        host = new StandInServer(dir.toFile(), new File("target/classes"), line -> printed.append(line).append('\n'));
        host.start();
    }

    /** Runs the console lines and returns all they printed, one line each. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            host.execute(line).forEach(printed -> out.append(printed).append('\n'));
        }
        return out.toString();
    }

    /** Runs that many server ticks at once and returns what they printed. */
    String tick(int ticks) {
        int start = printed.length();
        host.tick(ticks);
        return printed.substring(start);
    }

    void stop() throws Exception {
        host.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    static void assertContains(String out, String... expected) {
        for (String line : expected) {
            assertTrue(out.contains(line), "expected \"" + line + "\" in:\n" + out);
        }
    }

    /** The short listing id in a "(ID: xxxxxxxx)" message. */
    static String listingId(String out) {
        Matcher matcher = Pattern.compile("ID: ([0-9a-f]{8})").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }
}
