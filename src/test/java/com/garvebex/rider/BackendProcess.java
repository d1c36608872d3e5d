/*
 * Runs the backend stand-in (stubs/Backend.java) on a free loopback port for the tests and
 * collects the lines it prints, one per request.
 */
package com.garvebex.rider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class BackendProcess {
    private final Process process;
    private final File state;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final String base;

    BackendProcess(String state) throws Exception {
        this.state = File.createTempFile("backend", ".state");
        write(state);
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/Backend.java", "0", this.state.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        base = first.substring(first.indexOf("http://"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void write(String content) throws IOException {
        Files.writeString(state.toPath(), content);
    }

    void deleteState() {
        state.delete();
    }

    /** The next request line, waiting up to two seconds of real time; null when none came. */
    String next() throws InterruptedException {
        return lines.poll(2, TimeUnit.SECONDS);
    }

    /** Forgets the requests seen so far, after a moment for those still on their way. */
    void clear() throws InterruptedException {
        seen();
    }

    /** The request lines that came so far, after a moment for those still on their way. */
    List<String> seen() throws InterruptedException {
        Thread.sleep(300);
        List<String> out = new ArrayList<>();
        lines.drainTo(out);
        return out;
    }

    /** Holds the stand-in still, as a stalled server (true), or lets it answer again (false). */
    void hold(boolean held) throws Exception {
        new ProcessBuilder("kill", held ? "-STOP" : "-CONT", String.valueOf(process.pid()))
                .start().waitFor();
    }

    void stop() {
        process.destroy();
        state.delete();
    }
}
