/*
 * Tests the process adapter that ClientLocations builds for a server profile. It covers launching
 * a real client jar in the profile's working directory, showing the client's output in the
 * adapter's panel, stopping it, and turning a missing directory or the client's exit code into a
 * runtime state. Each test that launches stores its adapter in a field through adapterFor, so the
 * after-each hook can stop the process even when an assertion fails. TestClientJars compiles the
 * client jars into the temporary directory while the tests run, and waits poll until a deadline
 * instead of sleeping for fixed times.
 */
package com.raldanor.core.adapter;

import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.ui.DashboardFrame;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.raldanor.core.adapter.TestClientJars.await;
import static com.raldanor.core.adapter.TestClientJars.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(60)
class GameClientProcessAdapterTest {
    /**
     * JUnit gives each test method a new temporary folder. It serves as the profile's working
     * directory, and client.jar is written straight into it.
     */
    @TempDir
    Path directory;
    private ServerAdapter adapter;

    /**
     * Runs after every test, failed ones included. The field stays null in tests that build the
     * adapter without adapterFor, so nothing is stopped there.
     */
    @AfterEach
    void stopClient() {
        if (adapter != null) {
            adapter.stop();
        }
    }

    private ServerAdapter adapterFor(Path workingDirectory) {
        adapter = ClientLocations.createAdapter(new ServerProfile("spawnpk", "SpawnPK", Optional.of(workingDirectory)), new DashboardFrame.UiLogSink());
        return adapter;
    }

    /**
     * Scans every live descendant process of this JVM for a command line that contains the jar
     * path. If the operating system withholds a command line, that process counts as not matching.
     */
    private static boolean running(Path jar) {
        return ProcessHandle.current().descendants().anyMatch(handle -> handle.isAlive()
                && handle.info().commandLine().map(line -> line.contains(jar.toString())).orElse(false));
    }

    @Test
    void startsTheClientInItsWorkingDirectoryShowsItsLinesAndStopEndsIt() throws Exception {
        Path jar = TestClientJars.build(directory, TestClientJars.STAND_IN, "StandInGameClient");
        ServerAdapter adapter = adapterFor(directory);
        assertInstanceOf(GameClientProcessAdapter.class, adapter);

        adapter.launch();
        assertEquals(ServerRuntimeState.RUNNING, adapter.getRuntimeState());
        // The panel fills from the client's output on another thread, so the text is polled.
        // Reading it on the event thread throws checked exceptions, which a BooleanSupplier cannot
        // throw, so they are rethrown unchecked.
        await("client output", () -> {
            try {
                return text(adapter.getPanel()).contains("Window opened");
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        // The expected line uses the real path of the temporary folder, with any symbolic links
        // resolved.
        assertTrue(text(adapter.getPanel()).contains("Working directory: " + directory.toRealPath()));
        assertTrue(running(jar));

        adapter.stop();
        assertEquals(ServerRuntimeState.STOPPED, adapter.getRuntimeState());
        // stop reports STOPPED at once, but the process may take a moment to die, so its end is
        // awaited before the state is checked again.
        await("client process end", () -> !running(jar));
        // The destroyed process's non-zero exit leaves STOPPED as it is.
        Thread.sleep(200);
        assertEquals(ServerRuntimeState.STOPPED, adapter.getRuntimeState());
    }

    @Test
    void missingWorkingDirectoryIsAnErrorShownInThePanel() throws Exception {
        // This folder is never created, so the launch finds no working directory.
        Path missing = directory.resolve("absent");
        ServerAdapter adapter = adapterFor(missing);

        adapter.launch();

        assertEquals(ServerRuntimeState.ERROR, adapter.getRuntimeState());
        assertTrue(text(adapter.getPanel()).contains("Missing working directory: " + missing));
    }

    @Test
    void actionsAreRejectedNamingTheServer() {
        // The adapter only runs the client process, so any action, here an interaction, is
        // expected to be refused with a message that starts with the profile's display name.
        var result = adapterFor(directory).perform(BotAction.builder(ActionType.INTERACT, "tree").build());

        assertFalse(result.accepted());
        assertTrue(result.message().startsWith("SpawnPK process adapter"), result.message());
    }

    @ParameterizedTest
    @CsvSource({"0, STOPPED", "3, ERROR"})
    void clientExitCodeSetsTheState(int exitCode, ServerRuntimeState expected) throws Exception {
        // The generated main does nothing but exit with the given code.
        TestClientJars.buildMain(directory, "Exiting", "System.exit(" + exitCode + ");");
        ServerAdapter adapter = adapterFor(directory);

        adapter.launch();

        await("client exit", () -> adapter.getRuntimeState() != ServerRuntimeState.RUNNING);
        assertEquals(expected, adapter.getRuntimeState());
    }

    @Test
    void launchCommandEndsWithTheProfilesClientJarAfterDashJar() {
        // Builds the adapter directly with a null display name and never launches it, so nothing
        // needs stopping.
        List<String> command = new GameClientProcessAdapter(new ServerProfile("spawnpk", null, Optional.of(directory)), new DashboardFrame.UiLogSink()).buildCommand();

        // The command starts with the Java executable and ends with the pair "-jar" and the path
        // of client.jar in the working directory, for example [java, ..., -jar, <dir>/client.jar].
        assertEquals(AbstractProcessServerAdapter.javaExecutablePath(), command.get(0));
        assertEquals(List.of("-jar", directory.resolve("client.jar").toString()), command.subList(command.size() - 2, command.size()));
    }

    @Test
    void clientsFolderComesFromThePropertyElseTheHomeFolder() {
        // The old value is saved so the finally block can put it back for later tests.
        String previous = System.getProperty(ClientLocations.PROPERTY);
        try {
            System.setProperty(ClientLocations.PROPERTY, directory.toString());
            // As the dashboard joins them: the profile's folder from the setting, the jar in it.
            ServerProfile profile = new ServerProfile("roatpkz", null, Optional.of(ClientLocations.workingDirectory("roatpkz")));
            assertEquals(directory.resolve("roatpkz").resolve("client.jar"), ClientLocations.clientJar(profile));
            System.clearProperty(ClientLocations.PROPERTY);
            // The home-folder default is only checked when the environment variable is unset,
            // since a set variable may change where the folder comes from.
            if (System.getenv(ClientLocations.ENVIRONMENT) == null) {
                assertEquals(Path.of(System.getProperty("user.home"), ".raldanor", "clients", "spawnpk"), ClientLocations.workingDirectory("spawnpk"));
            }
        } finally {
            if (previous != null) {
                System.setProperty(ClientLocations.PROPERTY, previous);
            }
        }
    }
}
