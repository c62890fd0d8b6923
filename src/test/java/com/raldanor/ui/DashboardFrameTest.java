/*
 * Drives a real DashboardFrame through its package-visible fields. Setup builds a development
 * script JAR, a launch and a matching grant, and a session, and points the AuthClient at a
 * loopback server that answers 403 to every request. That makes catalog and heartbeat calls fail
 * in a known way. Every Swing read or write goes through onEdt, and asynchronous outcomes are
 * polled with waitFor, mostly by searching the log text area. close shuts the frame down before it
 * stops the server.
 */
package com.raldanor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptOption;
import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthConfig;
import com.raldanor.auth.AuthContext;
import com.raldanor.auth.AuthSession;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.scripts.ScriptCatalog;
import com.raldanor.core.scripts.ScriptDefinition;
import com.raldanor.developer.DevelopmentLaunch;
import com.raldanor.testing.ScriptJars;
import com.sun.net.httpserver.HttpServer;

import java.awt.event.KeyEvent;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dashboard opened behind the licence check: the test builds the session and the development
 * grant itself, and the auth API is a loopback server that refuses every request.
 */
class DashboardFrameTest {
    private HttpServer refusingServer;
    private DashboardFrame frame;
    private AuthSession session;
    private DevelopmentLaunch launch;

    @BeforeEach
    void open() throws Exception {
        // Points the clients directory at a new empty temp directory before the frame is built.
        // The property is process-wide and is not cleared afterwards.
        System.setProperty("raldanor.clients.dir", Files.createTempDirectory("clients").toString());
        // Port 0 lets the system pick a free port, which is read back for the base URI. A backlog
        // of 0 means the system default.
        this.refusingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.refusingServer.createContext("/", exchange -> {
            byte[] body = "{\"ok\":false}".getBytes(StandardCharsets.UTF_8);
            // Every path gets 403 with this body, so each auth call from the frame is refused the
            // same way.
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.refusingServer.start();
        URI base = URI.create("http://127.0.0.1:" + this.refusingServer.getAddress().getPort());
        // The JAR's SHA-256 ties together three things: the launch, the grant placed in the
        // session, and the client. The frame therefore sees exactly one development script,
        // echo-script.
        ScriptJars.Jar jar = ScriptJars.build();
        this.launch = ScriptJars.launch(jar);
        String expiry = Instant.now().plusSeconds(3600).toString();
        // Both expiry fields are an hour ahead, so the session stays valid for the test. It names
        // roatpkz and evolve in separate sets, and the first test expects both as rows, in that
        // order.
        this.session = new AuthSession("u1", "tester", "Tester", "s1", "token", "device", expiry, expiry,
                Set.of("dashboard"), Set.of("roatpkz"), Set.of("evolve"), base, 0, ScriptJars.grant(jar.sha256()));
        AuthClient client = new AuthClient(new AuthConfig(base, Duration.ofSeconds(5), "1.0.0", true), this.launch);
        // The frame is built on the event thread. onEdt rethrows any constructor exception here,
        // on the test thread.
        this.frame = onEdt(() -> new DashboardFrame(client, this.session, this.launch));
    }

    @AfterEach
    void close() throws Exception {
        // shutdown runs before dispose, so a running script and its threads are stopped while the
        // frame still exists.
        onEdt(() -> {
            this.frame.shutdown();
            this.frame.dispose();
            return null;
        });
        this.refusingServer.stop(0);
    }

    @Test
    void listsServersRunsTheDevelopmentScriptWithEditedSettingsAndStops() throws Exception {
        List<ServerListPanel.ServerRow> rows = this.frame.serverList.rows();
        // The rows follow the order asserted here, and evolve is the row that must not open a
        // client tab.
        assertEquals(List.of("roatpkz", "evolve"), rows.stream().map(row -> row.profile.id()).toList());
        onEdt(() -> {
            // Enter on the evolve row is expected to do nothing: no tab is opened.
            press(rows.get(1), KeyEvent.VK_ENTER);
            return null;
        });
        assertEquals(0, this.frame.clientTabs.getTabCount(), "a maintenance row is never activated");

        onEdt(() -> {
            // Space selects roatpkz, which requests the remote catalog. The loopback server
            // refuses that request, and the 403 line in the log shows the request finished.
            press(rows.get(0), KeyEvent.VK_SPACE);
            return null;
        });
        waitFor(() -> this.log().contains("[Scripts] Auth API rejected the request (HTTP 403)"));
        // Index 0 holds the development script from the grant, because the refused catalog added
        // nothing.
        ScriptDefinition development = onEdt(() -> this.frame.scriptListModel.get(0));
        assertEquals("echo-script", development.manifest().id());

        // The development script declares no options; the test adds a copy with a choice list.
        ScriptConfiguration options = new ScriptConfiguration(List.of(new ScriptOption("message", List.of()),
                new ScriptOption("mode", List.of("fast", "slow")), new ScriptOption("stop", List.of())));
        onEdt(() -> {
            // Replaces the entry with the same manifest, config and factory but with options, so
            // the settings table offers a combo for mode. The null last argument differs from
            // catalog entries, which carry a release descriptor.
            this.frame.scriptListModel.set(0, new ScriptDefinition(development.manifest(),
                    development.defaultConfig(), options, development.factory(), null));
            this.frame.scriptList.setSelectedIndex(0);
            this.frame.settingsTable.editCellAt(0, 1);
            ((JTextField) this.frame.settingsTable.getEditorComponent()).setText("hi");
            // stopCellEditing commits "hi" into the model. Without it, the text would stay in the
            // editor and the script would start with the default message.
            this.frame.settingsTable.getCellEditor().stopCellEditing();
            this.frame.settingsTable.editCellAt(1, 1);
            // Picking an item ends the combo's edit by itself.
            ((JComboBox<?>) this.frame.settingsTable.getEditorComponent()).setSelectedItem("slow");
            this.frame.startButton.doClick();
            return null;
        });
        // "hi/slow" is the loop's log line, which proves both edited values reached the running
        // script's config.
        waitFor(() -> this.log().contains("hi/slow"));
        // Two separate signs are awaited: the loop's INTERACT action is rejected and logged, and
        // its SCRIPT_PAINT action adds one tracker row.
        waitFor(() -> this.log().contains("Action rejected: ") && onEdtQuiet(() -> this.frame.trackerModel.getRowCount() == 1));
        // Column 1 of that row holds the painted value, the edited message.
        assertEquals("hi", onEdt(() -> this.frame.trackerModel.getValueAt(0, 1)));
        onEdt(() -> {
            this.frame.stopButton.doClick();
            return null;
        });
        // "] stopped" comes from the script's onStop. The runner field becoming null shows the
        // frame has released the run, so the next start begins a fresh one.
        waitFor(() -> this.log().contains("] stopped") && onEdtQuiet(() -> this.frame.runner == null));

        onEdt(() -> {
            this.frame.settingsTable.editCellAt(2, 1);
            ((JCheckBox) this.frame.settingsTable.getEditorComponent()).doClick();
            this.frame.startButton.doClick();
            return null;
        });
        // The script ends itself this time, and the frame must log the reason and clear runner
        // without the stop button.
        waitFor(() -> this.log().contains("Stop requested: stop requested") && onEdtQuiet(() -> this.frame.runner == null));
    }

    @Test
    void choiceRowsGetACombosBooleanRowsACheckboxAndAChoiceIsNeverBoolean() throws Exception {
        onEdt(() -> {
            // Rows follow the option order: mode, flag, name. mode offers choices, flag has none
            // and holds "FALSE", and name holds "x".
            this.frame.settingsModel.load(Map.of("mode", "true", "flag", "FALSE", "name", "x"),
                    new ScriptConfiguration(List.of(new ScriptOption("mode", List.of("true", "false")),
                            new ScriptOption("flag", List.of()), new ScriptOption("name", List.of()))));
            // A row with choices is not treated as boolean, even when its value and choices are
            // "true" and "false".
            assertFalse(this.frame.settingsModel.isBooleanRow(0));
            assertInstanceOf(JComboBox.class, ((DefaultCellEditor) this.frame.settingsTable.getCellEditor(0, 1)).getComponent());
            // flag has no choices and holds "FALSE" in upper case, yet it counts as boolean and
            // gets a checkbox editor.
            assertTrue(this.frame.settingsModel.isBooleanRow(1));
            assertInstanceOf(JCheckBox.class, ((DefaultCellEditor) this.frame.settingsTable.getCellEditor(1, 1)).getComponent());
            assertInstanceOf(JTextField.class, ((DefaultCellEditor) this.frame.settingsTable.getCellEditor(2, 1)).getComponent());
            return null;
        });
    }

    @Test
    void catalogResultsOfAStaleRequestAreDroppedAndRepeatedIdsListedOnce() throws Exception {
        ScriptDefinition stale = catalogScript("stale", Set.of("roatpkz", "evolve"));
        ScriptDefinition remote = catalogScript("remote", Set.of("roatpkz"));
        ScriptDefinition otherServer = catalogScript("other", Set.of("evolve"));
        java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();
        // Replaces the catalog with one that counts calls and answers at once. evolve gets only
        // stale; any other server gets remote twice and the evolve-only other.
        this.frame.scriptCatalog = new ScriptCatalog(() -> "token") {
            @Override
            public List<ScriptDefinition> list(AuthClient client, String serverId) {
                answered.incrementAndGet();
                return "evolve".equals(serverId) ? List.of(stale) : List.of(remote, remote, otherServer);
            }
        };
        List<ServerListPanel.ServerRow> rows = this.frame.serverList.rows();
        onEdt(() -> {
            // Two selections in one event: the first request is stale when its result arrives.
            this.frame.selectServer(rows.get(1).profile);
            this.frame.selectServer(rows.get(0).profile);
            return null;
        });
        waitFor(() -> answered.get() == 2);
        // Both answers have arrived, but applying them may still be queued. The pause lets a late
        // stale result land, so a wrong list would show up in the check.
        Thread.sleep(200);
        List<String> ids = onEdt(() -> java.util.Collections.list(this.frame.scriptListModel.elements()).stream()
                .map(script -> script.manifest().id()).toList());
        // Expected: the development script first, then remote once despite the duplicate. stale is
        // absent because its request was stale, and other is absent because it supports only
        // evolve.
        assertEquals(List.of("echo-script", "remote"), ids);
    }

    private static ScriptDefinition catalogScript(String id, Set<String> servers) {
        // Each entry uses its id as its name, and has an empty config, no configuration and no
        // factory, so it can be listed but not run.
        return new ScriptDefinition(new com.raldanor.api.ScriptManifest(id, id, "d", "tools", "1.0.0", "1.0.0", servers),
                Map.of(), null, null, new app.client.ReleaseDescriptor("1.0.0", "enabled", "x.Y", "00", 1));
    }

    @Test
    void aRefusedHeartbeatClearsTheSessionAndStopsTheScript() throws Exception {
        // The session is activated here so the test can show that a refused heartbeat deactivates
        // it.
        AuthContext.activate(this.session);
        onEdt(() -> {
            this.frame.selectServer(this.frame.serverList.rows().get(0).profile);
            return null;
        });
        // Waits until the refused catalog has finished and logged something, leaving only the
        // development script listed, before it is selected.
        waitFor(() -> onEdtQuiet(() -> this.frame.scriptListModel.size() == 1 && !this.frame.logSink.area.getText().isEmpty()));
        onEdt(() -> {
            this.frame.scriptList.setSelectedIndex(0);
            this.frame.startButton.doClick();
            return null;
        });
        // The script runs with its defaults, message "hello" and mode "fast".
        waitFor(() -> this.log().contains("hello/fast"));
        onEdt(() -> {
            // The heartbeat hits the refusing server. The frame must log the refusal, clear
            // AuthContext and stop the running script.
            this.frame.heartbeat();
            return null;
        });
        waitFor(() -> this.log().contains("[Session] Session refused: Auth API rejected the request (HTTP 403)"));
        assertFalse(AuthContext.isActive());
        waitFor(() -> this.log().contains("] stopped"));
    }

    private String log() {
        // Reads the log on the event thread without checked exceptions, so it can be used inside
        // waitFor conditions.
        return onEdtQuiet(() -> this.frame.logSink.area.getText());
    }

    private static void press(ServerListPanel.ServerRow row, int key) {
        // Calls each key listener directly with a synthetic KEY_PRESSED event, which needs no
        // focus and no trip through the event queue. Callers run it on the event thread.
        for (var listener : row.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(row, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        }
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait throws an Error when called from the event thread, so onEdt is only for
        // the test thread. Exceptions from the task are kept and rethrown on the caller's thread.
        // An AssertionError is not an Exception and reaches the caller wrapped in
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception exception) {
                failure.set(exception);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static <T> T onEdtQuiet(Callable<T> task) {
        try {
            return onEdt(task);
        } catch (Exception exception) {
            // Wraps any failure as unchecked, so the call fits in a BooleanSupplier or another
            // lambda that cannot throw checked exceptions.
            throw new IllegalStateException(exception);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once. One that never holds fails after about 15 seconds of 25 ms polls.
        long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(25);
        }
    }
}
