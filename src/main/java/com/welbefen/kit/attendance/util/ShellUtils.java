package com.welbefen.kit.attendance.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs a shell command (as root through su when asked) and gives back its exit code and output.
 */
public class ShellUtils {

    public static class CommandResult {
        /** Exit code of the shell; -1 when it could not be run. */
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    /**
     * Writes the command to a fresh shell's stdin, then collects stdout and stderr and waits for
     * the exit code.
     */
    public static CommandResult execCmd(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            // The trailing exit makes the shell quit after the command, so the reads below reach
            // end of stream.
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            String successMsg = read(process.getInputStream());
            String errorMsg = read(process.getErrorStream());
            return new CommandResult(process.waitFor(), successMsg, errorMsg);
        } catch (IOException e) {
            return new CommandResult(-1, null, e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return new CommandResult(-1, null, e.getMessage());
        } finally {
            if (process != null) {
                // Runs on every path, so the shell is torn down even after a failure.
                process.destroy();
            }
        }
    }

    // The stream's lines joined by newlines, or null when it gave none.
    private static String read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        reader.close();
        return sb.length() > 0 ? sb.toString() : null;
    }
}
