/*
 * Runs an executable shipped as libadb.so in the app's native library directory, both as a
 * long-lived server and as one-shot commands. The constructor finds the binary and creates the key
 * and temp directories. startServer launches it with "server nodaemon" and an environment that
 * points its home, temp and key paths into app storage and its port at 5038, then polls that port
 * until it accepts connections. runCommand and runCommandWithStdin start separate processes with
 * the same environment and read their merged output on a helper thread limited to 45 seconds. The
 * server Process and its output buffer are shared by startServer, killServer and getServerLog.
 */
package adb;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.io.TextStreamsKt;

import android.content.Context;
import android.util.Log;

import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public final class AdbNativeManager {

    private final Context appContext;
    private final String logTag = "AdbNativeManager";
    /**
     * The same value feeds both the readiness probe in isServerRunning and
     * ANDROID_ADB_SERVER_PORT, so the launched server listens where the probe looks.
     */
    private final int adbPort = 5038;

    /**
     * Stays null when libadb.so is absent; startServer then throws, and the run methods return -1
     * with "ADB binary not found".
     */
    private File adbBinary;
    /**
     * Set by startServer and cleared by killServer; startServer's reader thread reads this field
     * when it begins running rather than a captured copy.
     */
    private Process serverProcess;
    /**
     * StringBuffer's methods are synchronized, which matters because the reader thread appends
     * while callers may read it through getServerLog.
     */
    private final StringBuffer serverLog;
    private Thread readerThread;

    public AdbNativeManager(Context context) {
        this.serverLog = new StringBuffer();
        this.appContext = context;
        // Neither call throws on a missing binary, so construction always succeeds and the failure
        // only shows up when a method needs the binary.
        findAdbBinary();
        ensureDirectories();
    }

    /**
     * Only an existing file is recorded. setExecutable(true, false) asks for execute permission
     * for all users, not just the owner; a failure there is only logged.
     */
    private final void findAdbBinary() {
        String nativeLibDir = appContext.getApplicationInfo().nativeLibraryDir;
        File binary = new File(nativeLibDir, "libadb.so");

        if (binary.exists()) {
            adbBinary = binary;
            Log.d(logTag, "ADB binary found at: " + binary.getAbsolutePath());

            if (!binary.canExecute()) {
                try {
                    binary.setExecutable(true, false);
                } catch (Exception e) {
                    Log.e(logTag, "Failed to set executable on libadb.so", e);
                }
            }
        } else {
            Log.e(logTag, "libadb.so not found in " + nativeLibDir);
        }
    }

    /**
     * A fresh map is built on every call and merged over the inherited process environment, so
     * these keys override any inherited values. HOME and EXTERNAL_STORAGE both point at the files
     * directory; TMPDIR and ADB_VENDOR_KEYS match the directories ensureDirectories creates.
     */
    private final Map<String, String> buildEnvironment() {
        File filesDir = appContext.getFilesDir();
        File cacheDir = appContext.getCacheDir();

        Map<String, String> env = MapsKt.mutableMapOf(
                TuplesKt.to("HOME", filesDir.getAbsolutePath()),
                TuplesKt.to("EXTERNAL_STORAGE", filesDir.getAbsolutePath()),
                TuplesKt.to("TMPDIR", new File(cacheDir, "adb-tmp").getAbsolutePath()),
                TuplesKt.to("ADB_VENDOR_KEYS", new File(filesDir, ".android").getAbsolutePath()),
                TuplesKt.to("ANDROID_ADB_SERVER_PORT", String.valueOf(adbPort))
        );

        // LD_LIBRARY_PATH and PATH are copied only when set in this process, so a null is never
        // put into the map.
        String ldPath = System.getenv("LD_LIBRARY_PATH");
        if (ldPath != null) {
            env.put("LD_LIBRARY_PATH", ldPath);
        }

        String path = System.getenv("PATH");
        if (path != null) {
            env.put("PATH", path);
        }

        return env;
    }

    private final boolean isServerRunning() {
        try {
            Socket socket = new Socket("127.0.0.1", adbPort);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the .android key directory and the adb-tmp directory only when they are missing, so
     * repeated construction is harmless.
     */
    private final void ensureDirectories() {
        File adbKeysDir = new File(appContext.getFilesDir(), ".android");
        if (!adbKeysDir.exists()) {
            adbKeysDir.mkdirs();
            Log.d(logTag, "Created .android directory at: " + adbKeysDir.getAbsolutePath());
        }
        File tmpDir = new File(appContext.getCacheDir(), "adb-tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
    }

    public final void startServer() throws Exception {
        if (isServerRunning()) {
            Log.d(logTag, "ADB server already running");
            return;
        }

        File binary = adbBinary;
        if (binary == null) {
            throw new Exception("ADB binary (libadb.so) not found in " +
                    appContext.getApplicationInfo().nativeLibraryDir +
                    ". Check device ABI.");
        }

        Log.d(logTag, "Starting ADB server in foreground (nodaemon) mode...");

        // Предварительно убиваем старую копию
        killServer();

        try {
            ProcessBuilder pb = new ProcessBuilder(
                    binary.getAbsolutePath(),
                    "server",
                    "nodaemon"
            );
            pb.directory(appContext.getFilesDir());
            // Merging stderr into stdout lets the single reader thread drain all output from the
            // server.
            pb.redirectErrorStream(true);

            pb.environment().putAll(buildEnvironment());

            // Assigned before the reader thread starts, because that thread reads serverProcess
            // when it begins.
            serverProcess = pb.start();

            // The log is cleared on each start. getServerLog hands out this same buffer, so
            // callers see lines as the reader appends them.
            serverLog.setLength(0);
            serverLog.append("--- Server started ---\n");

            // Запускаем поток-читальщик, чтобы выводить вывод в real-time
            Thread reader = new Thread(() -> {
                try {
                    Process process = serverProcess;
                    if (process == null) return;
                    InputStream inputStream = process.getInputStream();
                    if (inputStream == null) return;

                    // forEachLine returns at end of stream, which happens when the server exits;
                    // the try-with-resources block then closes the reader.
                    try (BufferedReader lineReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192)) {
                        TextStreamsKt.forEachLine(
                                lineReader,
                                line -> {
                                    serverLog.append(line).append("\n");
                                    Log.d(logTag, "ADB Server: " + line);
                                    return Unit.INSTANCE;
                                }
                        );
                    }
                } catch (Exception e) {
                    serverLog.append("Reader ended: " + e.getMessage() + "\n");
                }
            });
            // A daemon thread does not keep the JVM alive if the server keeps running.
            reader.setDaemon(true);
            reader.setName("adb-server-reader");
            reader.start();
            readerThread = reader;

            // Ожидаем готовности
            int maxWait = 100; // 10 секунд
            // Up to 100 checks spaced 100 ms apart, about 10 seconds; if the port accepts on the
            // third check, the log reports 300ms.
            for (int i = 1; i <= maxWait; i++) {
                Thread.sleep(100);
                if (isServerRunning()) {
                    Log.d(logTag, "ADB server is ready after " + (i * 100) + "ms");
                    return;
                }

                try {
                    Process process = serverProcess;
                    // exitValue throws IllegalThreadStateException while the process is still
                    // alive, which is caught below so waiting continues; if it has exited, an
                    // exception with its exit code and the log so far is thrown instead.
                    Integer exitCode = process != null ? process.exitValue() : null;
                    throw new Exception("process exited with code: " + exitCode + ". Log: " + serverLog);
                } catch (IllegalThreadStateException itse) {
                    // Процесс еще работает, продолжаем ждать
                }
            }

            throw new Exception("ADB server did not become ready in 10 seconds. Log: " + serverLog);

        } catch (Exception e) {
            // Every failure above, including the exit-code and timeout exceptions, reaches the
            // caller rewrapped with this prefix and only the inner message.
            throw new Exception("Failed to execute ADB binary: " + e.getMessage());
        }
    }

    /**
     * Returns (exit code, merged output). -1 is returned for a missing binary, a timeout, or an
     * exception while starting or waiting.
     */
    public final Pair<Integer, String> runCommand(String... args) {
        File binary = adbBinary;
        if (binary == null || !binary.exists()) {
            return new Pair<>(-1, "ADB binary not found");
        }

        // The binary's path becomes argv[0], followed by the caller's arguments in order.
        List<String> command = CollectionsKt.mutableListOf(binary.getAbsolutePath());
        CollectionsKt.addAll(command, args);

        Log.d(logTag, "Executing: " + String.join(" ", command));

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(appContext.getFilesDir());
            pb.redirectErrorStream(true);

            pb.environment().putAll(buildEnvironment());

            Process process = pb.start();

            // Читаем вывод в отдельном потоке, чтобы ожидание можно было ограничить таймаутом
            final String[] output = new String[]{""};
            final int[] exitCode = new int[]{-1};

            Thread readerThread = new Thread(() -> {
                try {
                    InputStream inputStream = process.getInputStream();
                    // readText reads to end of stream before waitFor, so the pipe is drained and
                    // the child cannot block on a full buffer. If reading throws, exitCode stays
                    // -1.
                    output[0] = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192));
                    exitCode[0] = process.waitFor();
                } catch (Exception e) {
                    output[0] = output[0] + "\nException reading output: " + e.getMessage();
                }
            });
            readerThread.start();

            // Ждём не более 45 секунд
            readerThread.join(45000);

            // output[0] is assigned only after readText returns, so on timeout the returned text
            // is normally just the timeout message.
            if (readerThread.isAlive()) {
                // Таймаут — убиваем процесс
                Log.w(logTag, "Command timed out: " + String.join(" ", command));
                process.destroy();
                readerThread.interrupt();
                return new Pair<>(-1, output[0] + "\nError: Command timed out after 45 seconds");
            }

            Log.d(logTag, "Output: " + output[0]);
            Log.d(logTag, "ExitCode: " + exitCode[0]);

            return new Pair<>(exitCode[0], output[0]);

        } catch (Exception e) {
            Log.e(logTag, "Exception executing command", e);
            String message = e.getMessage();
            return new Pair<>(-1, message != null ? message : "Unknown error");
        }
    }

    /**
     * Same flow as runCommand, but stdinInput plus a trailing newline is written to the child
     * first.
     */
    public final Pair<Integer, String> runCommandWithStdin(String stdinInput, String... args) {
        File binary = adbBinary;
        if (binary == null || !binary.exists()) {
            return new Pair<>(-1, "ADB binary not found");
        }

        List<String> command = CollectionsKt.mutableListOf(binary.getAbsolutePath());
        CollectionsKt.addAll(command, args);

        Log.d(logTag, "Executing with stdin: " + String.join(" ", command));

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(appContext.getFilesDir());
            pb.redirectErrorStream(true);

            pb.environment().putAll(buildEnvironment());

            Process process = pb.start();

            // Записываем stdin
            OutputStream outputStream = process.getOutputStream();

            // Closing the writer closes the child's stdin, so a command that reads until EOF can
            // finish.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8), 8192)) {
                writer.write(stdinInput);
                writer.write("\n");
                writer.flush();
            }

            // Вывод читаем так же, как в runCommand: в отдельном потоке с таймаутом
            final String[] output = new String[]{""};
            final int[] exitCode = new int[]{-1};

            Thread readerThread = new Thread(() -> {
                try {
                    InputStream inputStream = process.getInputStream();
                    output[0] = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192));
                    exitCode[0] = process.waitFor();
                } catch (Exception e) {
                    output[0] = output[0] + "\nException reading output: " + e.getMessage();
                }
            });
            readerThread.start();

            readerThread.join(45000);

            if (readerThread.isAlive()) {
                Log.w(logTag, "Command timed out: " + String.join(" ", command));
                process.destroy();
                readerThread.interrupt();
                return new Pair<>(-1, output[0] + "\nError: Command timed out after 45 seconds");
            }

            Log.d(logTag, "Output: " + output[0]);
            Log.d(logTag, "ExitCode: " + exitCode[0]);

            return new Pair<>(exitCode[0], output[0]);

        } catch (Exception e) {
            Log.e(logTag, "Exception executing command", e);
            String message = e.getMessage();
            return new Pair<>(-1, message != null ? message : "Unknown error");
        }
    }

    /**
     * Returns the live buffer itself, which startServer empties on each start.
     */
    public final StringBuffer getServerLog() {
        return this.serverLog;
    }

    /**
     * First asks the binary to stop a server with "kill-server", ignoring any failure, then
     * terminates the process held in serverProcess.
     */
    public final void killServer() {
        try {
            File binary = adbBinary;
            if (binary != null && binary.exists()) {
                ProcessBuilder pb = new ProcessBuilder(
                        binary.getAbsolutePath(),
                        "kill-server"
                );
                pb.directory(appContext.getFilesDir());

                pb.environment().putAll(buildEnvironment());

                Process process = pb.start();
                // Blocks until the kill-server command exits.
                process.waitFor();
            }
        } catch (Exception e) {
            // Игнорируем ошибки при kill-server
        }

        try {
            Process process = serverProcess;
            if (process != null) {
                process.destroy();
            }
            // Gives the process 200 ms after destroy before destroyForcibly is applied.
            Thread.sleep(200);
            process = serverProcess;
            if (process != null) {
                process.destroyForcibly();
            }
            // Cleared so later calls see no tracked server until startServer assigns a new
            // process.
            serverProcess = null;
            Log.d(logTag, "ADB server killed");
        } catch (Exception e) {
            Log.e(logTag, "Error killing ADB server", e);
        }
    }
}
