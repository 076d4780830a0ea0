/*
 * Starts a program of this project as a child JVM, using the test's own java and class path. It
 * sets user.home to dir/home and puts "-bd dir/base" before the given arguments. Output and errors
 * go to dir/console.txt, which each start rewrites, so console returns the latest launch's output.
 * The instance methods wait for the exit code or poll the program's log. The static helpers drive
 * X11 windows through the xdotool command, write scratch files and read the console.
 */
package zalmeno.arubaenroll;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A program of this project started as a user starts it, in its own JVM, with its home and base
 * folders under a scratch folder.
 */
class Launch {

    final Path home;
    final Path base;
    final Path log;
    final Process process;

    private Launch(Path dir, Map<String, String> env, String mainClass, String... args) throws IOException {
        home = dir.resolve("home");
        base = dir.resolve("base");
        log = home.resolve(".ArubaEnroll/log/ArubaEnroll.log");
        Files.createDirectories(base);
        // The base folder comes first, so any -bd in the given arguments follows it.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass, "-bd", base.toString()));
        command.addAll(Arrays.asList(args));
        // Stdout and stderr are merged into one file, which is rewritten on every start in the
        // same folder.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.txt").toFile());
        builder.environment().putAll(env);
        process = builder.start();
        // a failed test leaves no window behind for the next test run
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    static Launch start(Path dir, String mainClass, String... args) throws IOException {
        return new Launch(dir, Map.of(), mainClass, args);
    }

    static Launch start(Path dir, Map<String, String> env, String mainClass, String... args) throws IOException {
        return new Launch(dir, env, mainClass, args);
    }

    /**
     * Empty until the program has created its log.
     */
    String log() throws IOException {
        return Files.exists(log) ? Files.readString(log) : "";
    }

    void waitForLog(String text) throws Exception {
        // Polls 300 times, 100 ms apart, for about 30 seconds in all, then fails and shows the log
        // so far.
        for (int i = 0; i < 300; i++) {
            if (log().contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Not in the log: " + text + "\n" + log());
    }

    int exitCode() throws InterruptedException {
        // Fails instead of hanging when the program is still running after 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the process did not end");
        return process.exitValue();
    }

    /**
     * The id of the program's visible window.
     */
    static String window() throws Exception {
        // --sync makes xdotool wait until a visible SWT window exists. The first id it lists is
        // taken.
        return xdotool("search", "--sync", "--onlyvisible", "--class", "SWT").trim().split("\n")[0];
    }

    /**
     * x, y, width and height of a window.
     */
    static int[] geometry(String window) throws Exception {
        // --shell prints lines such as "X=10" and "WIDTH=692". Each is parsed into the slot for
        // its name, and a name that doesn't appear stays 0.
        String shell = xdotool("getwindowgeometry", "--shell", window);
        int[] g = new int[4];
        String[] names = {"X=", "Y=", "WIDTH=", "HEIGHT="};
        for (String line : shell.split("\n")) {
            for (int i = 0; i < names.length; i++) {
                if (line.startsWith(names[i])) {
                    g[i] = Integer.parseInt(line.substring(names[i].length()).trim());
                }
            }
        }
        return g;
    }

    /**
     * Clicks at a point of the window.
     */
    static void click(String window, int x, int y) throws Exception {
        int[] g = geometry(window);
        // The point is relative to the window's top-left corner. For example, (600, 400) in a
        // window at (100, 50) clicks at (700, 450).
        xdotool("mousemove", String.valueOf(g[0] + x), String.valueOf(g[1] + y), "click", "1");
    }

    static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "xdotool did not end");
        // The output is read only after the process has ended, with stderr merged in.
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created, so nested scratch paths can be written in one call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String console(Path dir) throws IOException {
        return Files.readString(dir.resolve("console.txt"));
    }
}
