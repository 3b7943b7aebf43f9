/*
 * Runs a command string through cmd.exe /c on Windows or sh -c elsewhere, and returns its exit
 * code and merged output as a Response. isRootEnabled uses it for a non-interactive sudo check.
 */
package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Runs commands in the operating system's shell.
 */
public final class Shell {

    /**
     * A missing os.name gives an empty string and so false. Locale.US keeps the lowercasing the
     * same under any default locale.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");

    private Shell() {
    }

    /** True when commands can run with root rights without a password. */
    public static boolean isRootEnabled() {
        try {
            // sudo -n fails instead of prompting, so exit code 0 means no password is needed.
            return !IS_WINDOWS && processWithOutput("sudo -n true").getExitCode() == 0;
        } catch (IOException | InterruptedException ex) {
            return false;
        }
    }

    /** Runs the script in the shell until it ends (a file, not a pipe, takes the output and standard error). */
    public static Response processWithOutput(String script) throws IOException, InterruptedException {
        ProcessBuilder builder = IS_WINDOWS ? new ProcessBuilder("cmd.exe", "/c", script) : new ProcessBuilder("sh", "-c", script);
        File out = File.createTempFile("shell", ".out");
        try {
            Process process = builder.redirectErrorStream(true).redirectOutput(out).start();
            // With standard input closed, a command that reads input sees end of stream at once.
            process.getOutputStream().close();
            // Only the shell itself is awaited, so a job sent to the background with & does not
            // delay the return.
            int exitCode = process.waitFor();
            return new Response(exitCode, Files.readString(out.toPath(), StandardCharsets.UTF_8).strip());
        } finally {
            out.delete();
        }
    }

    /**
     * Exit code and output of a finished command.
     */
    public static class Response {

        private final int exitCode;
        private final String output;

        public Response(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        @Override
        public String toString() {
            return "exitCode=" + exitCode + ", output=" + output;
        }
    }
}
