/*
 * Runs a game client as an external Java process behind the ServerAdapter interface. The launch
 * method asks the subclass for the command line and starts the process in the profile's working
 * directory. It then starts two daemon threads: one copies the merged output onto the Swing panel,
 * and the other waits for exit and records the final state. The launch and stop methods
 * synchronize on the adapter, while the watcher thread writes the volatile fields without that
 * lock. Game state is only a tick counter, and perform always rejects.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.ui.DashboardFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class AbstractProcessServerAdapter implements ServerAdapter {
    private final ServerProfile profile;
    private final DashboardFrame.UiLogSink logSink;
    private final ProcessSurfacePanel surfacePanel;
    /**
     * Volatile because watcher threads write it and callers read it without holding the adapter
     * lock.
     */
    private volatile ServerRuntimeState runtimeState = ServerRuntimeState.DISCONNECTED;
    private volatile Process process;
    /**
     * Each getGameState call advances this by one, so the first state returned has tick 1.
     */
    private volatile long tickCount;

    public AbstractProcessServerAdapter(ServerProfile profile, DashboardFrame.UiLogSink logSink) {
        this.profile = profile;
        this.logSink = logSink;
        this.surfacePanel = new ProcessSurfacePanel(profile);
    }

    @Override
    public final ServerProfile getProfile() {
        return profile;
    }

    @Override
    public final JComponent getPanel() {
        return surfacePanel;
    }

    @Override
    public final synchronized void launch() {
        // A live process is kept rather than restarted, and the state is only reset to RUNNING.
        if (process != null && process.isAlive()) {
            log("Client already running.");
            runtimeState = ServerRuntimeState.RUNNING;
            return;
        }
        runtimeState = ServerRuntimeState.LAUNCHING;
        log("Launching " + profile.displayName() + " client.");
        try {
            List<String> command = buildCommand();
            // Without a configured directory, "." resolves against the current directory of this
            // JVM.
            Path workingDirectory = profile.workingDirectory().orElse(Path.of("."));
            if (!Files.isDirectory(workingDirectory)) {
                runtimeState = ServerRuntimeState.ERROR;
                log("Missing working directory: " + workingDirectory);
                return;
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(workingDirectory.toFile());
            // Merging stderr into stdout lets the single reader thread below drain both streams.
            builder.redirectErrorStream(true);
            process = builder.start();
            runtimeState = ServerRuntimeState.RUNNING;
            // Both threads hold this local reference, so a later stop or relaunch that replaces
            // the field does not redirect them to another process.
            Process current = process;
            Thread output = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String message = line;
                        // Panel updates are queued onto the Swing event thread, one per output
                        // line.
                        SwingUtilities.invokeLater(() -> surfacePanel.appendLine(message));
                    }
                } catch (IOException exception) {
                    logSink.warn(profile.id(), "Client output reader stopped: " + exception.getMessage());
                }
            }, "raldanor-" + profile.id() + "-stdout");
            // Daemon threads do not keep the JVM running after the dashboard exits.
            output.setDaemon(true);
            output.start();
            Thread watcher = new Thread(() -> {
                int exitCode;
                try {
                    exitCode = current.waitFor();
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and leaves the runtime state unchanged.
                    Thread.currentThread().interrupt();
                    return;
                }
                // Only the watcher of the current process sets the state. An exit of 0 gives
                // STOPPED, and any other code gives ERROR. After stop has cleared the field, a
                // nonzero exit is only logged and the state stays STOPPED.
                if (process == current) {
                    runtimeState = exitCode == 0 ? ServerRuntimeState.STOPPED : ServerRuntimeState.ERROR;
                    process = null;
                }
                log("Client exited with code " + exitCode);
            }, "raldanor-" + profile.id() + "-watcher");
            watcher.setDaemon(true);
            watcher.start();
        } catch (RuntimeException exception) {
            runtimeState = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to prepare client launch", exception);
            log("Launch failed: " + exception.getMessage());
        } catch (IOException exception) {
            runtimeState = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to launch client", exception);
            log("Launch failed: " + exception.getMessage());
        }
    }

    @Override
    public final synchronized void stop() {
        Process current = process;
        // The field is cleared before destroy so that the watcher sees a mismatch and keeps the
        // STOPPED state set below. Note that destroy does not wait for the exit.
        process = null;
        if (current != null && current.isAlive()) {
            current.destroy();
            log("Client process stopped.");
        }
        runtimeState = ServerRuntimeState.STOPPED;
    }

    @Override
    public final ServerRuntimeState getRuntimeState() {
        return runtimeState;
    }

    @Override
    public final GameState getGameState() {
        tickCount++;
        // Nothing in this class assigns CONNECTED, so this is false for every state set here.
        boolean connected = runtimeState == ServerRuntimeState.CONNECTED;
        return GameState.empty().withTick(tickCount).withConnected(connected);
    }

    @Override
    public final ActionResult perform(BotAction action) {
        return ActionResult.rejected(profile.displayName() + " process adapter has no packet/action bridge yet: " + action.type());
    }

    /**
     * Full argument list for ProcessBuilder, with the executable first.
     */
    protected abstract List<String> buildCommand();

    /**
     * Points at the java binary of the running JVM, with an .exe suffix when os.name contains
     * "win". A missing os.name counts as non-Windows.
     */
    public static String javaExecutablePath() {
        return Path.of(
                System.getProperty("java.home"),
                "bin",
                System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "java.exe" : "java"
        ).toString();
    }

    /**
     * Fixed JVM options: 4 GB maximum heap, 1 GB initial heap, 2 MB thread stacks, and
     * java.lang.reflect opened to unnamed modules, followed by -jar and the given path.
     */
    protected static List<String> buildLaunchCommand(Path launchJar) {
        List<String> command = new ArrayList<>();
        command.add(javaExecutablePath());
        command.add("-XX:-OmitStackTraceInFastThrow");
        command.add("-Drunelite.launcher.nojvm=true");
        command.add("-Xmx4g");
        command.add("-Xms1g");
        command.add("-Xss2m");
        command.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        command.add("-jar");
        command.add(launchJar.toString());
        return command;
    }

    /**
     * Writes the message to both the shared log sink and this adapter's panel, with the panel
     * write going through the event thread.
     */
    private void log(String message) {
        logSink.info(profile.id(), message);
        SwingUtilities.invokeLater(() -> surfacePanel.appendLine(message));
    }
}
