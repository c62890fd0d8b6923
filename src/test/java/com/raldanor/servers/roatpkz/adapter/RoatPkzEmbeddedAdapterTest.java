/*
 * Tests the RoatPkz embedded adapter against small client jars that TestClientJars builds in a
 * temporary directory. A successful launch must find the client's window, keep it hidden, and move
 * the client's canvas into the adapter's panel. Launch failures must show up as an ERROR state
 * with text in the panel, and actions must be refused. Window state is read on the event thread,
 * and asynchronous effects are polled with await. Each test's adapter is stopped afterwards.
 */
package com.raldanor.servers.roatpkz.adapter;

import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.adapter.ClientLocations;
import com.raldanor.core.adapter.TestClientJars;
import com.raldanor.ui.DashboardFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.raldanor.core.adapter.TestClientJars.await;
import static com.raldanor.core.adapter.TestClientJars.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The class-level timeout applies to each test method, so a hung client fails the test instead of
 * blocking the run.
 */
@Timeout(60)
class RoatPkzEmbeddedAdapterTest {
    @TempDir
    Path directory;
    private RoatPkzEmbeddedAdapter adapter;

    /**
     * Stops any adapter created through adapterFor, even when the test failed before reaching its
     * own stop.
     */
    @AfterEach
    void stopClient() {
        if (adapter != null) {
            adapter.stop();
        }
    }

    /**
     * The cast fails if ClientLocations returns another adapter type for the "roatpkz" profile.
     */
    private RoatPkzEmbeddedAdapter adapterFor(Path workingDirectory) {
        adapter = (RoatPkzEmbeddedAdapter) ClientLocations.createAdapter(new ServerProfile("roatpkz", "RoatPkz", Optional.of(workingDirectory)), new DashboardFrame.UiLogSink());
        return adapter;
    }

    /** The first component whose class a client's own loader defined. */
    private static Component clientComponent(Component component) {
        // Swing's own classes come from the boot loader, for which getClassLoader returns null, so
        // only a class from a client jar's URLClassLoader matches. The search is depth-first and
        // returns the first match in child order.
        if (component.getClass().getClassLoader() instanceof URLClassLoader) {
            return component;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = clientComponent(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean visible(Window window) throws Exception {
        // A one-element array lets the event-thread lambda hand its result back.
        boolean[] visible = {false};
        SwingUtilities.invokeAndWait(() -> visible[0] = window.isVisible());
        return visible[0];
    }

    @Test
    void loadsTheClientInsideKeepsItsWindowHiddenAndShowsItsCanvasInThePanel() throws Exception {
        TestClientJars.build(directory, TestClientJars.STAND_IN, "StandInGameClient");
        RoatPkzEmbeddedAdapter adapter = adapterFor(directory);

        adapter.launch();

        // The state is RUNNING as soon as launch returns, while the window is only found later,
        // hence the polling.
        assertEquals(ServerRuntimeState.RUNNING, adapter.getRuntimeState());
        await("client window", () -> adapter.activeWindow != null);
        Window window = adapter.activeWindow;
        await("window hidden", () -> !window.isVisible());
        Component[] canvas = {null};
        // The component tree is walked on the event thread.
        SwingUtilities.invokeAndWait(() -> canvas[0] = clientComponent(adapter.getPanel()));
        assertNotNull(canvas[0], "client canvas in the adapter's panel");
        assertEquals("StandInGameClient$GameCanvas", canvas[0].getClass().getName());
        // The canvas was moved out of the client's window, so the window holds no client
        // component.
        assertNull(clientComponent(window));

        // Showing the window again must make the adapter hide it once more.
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        await("window hidden again", () -> {
            try {
                return !visible(window);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });

        adapter.stop();
        assertEquals(ServerRuntimeState.STOPPED, adapter.getRuntimeState());
        // An empty task waits until the event queue has run the work that stop queued, so the
        // checks below see its result.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(window.isDisplayable());
        assertFalse(SwingUtilities.isDescendingFrom(canvas[0], adapter.getPanel()));
    }

    @Test
    void missingWorkingDirectoryIsAnErrorShownInThePanel() throws Exception {
        Path missing = directory.resolve("absent");
        RoatPkzEmbeddedAdapter adapter = adapterFor(missing);

        adapter.launch();

        // A missing directory fails synchronously inside launch, without polling.
        assertEquals(ServerRuntimeState.ERROR, adapter.getRuntimeState());
        assertTrue(text(adapter.getPanel()).contains("Missing working directory: " + missing));
    }

    @Test
    void clientMainFailingIsAnError() throws Exception {
        TestClientJars.buildMain(directory, "Failing", "throw new IllegalStateException(\"no cache\");");
        RoatPkzEmbeddedAdapter adapter = adapterFor(directory);

        adapter.launch();

        // The client's main runs asynchronously, so both the ERROR state and the exception message
        // in the panel are polled.
        await("client failure", () -> adapter.getRuntimeState() == ServerRuntimeState.ERROR);
        await("failure line", () -> {
            try {
                return text(adapter.getPanel()).contains("no cache");
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    @Test
    void actionsAreRejectedNamingTheServer() {
        var result = adapterFor(directory).perform(BotAction.builder(ActionType.INTERACT, "tree").build());

        assertFalse(result.accepted());
        // The refusal message starts by naming the adapter.
        assertTrue(result.message().startsWith("RoatPkz embedded adapter"), result.message());
    }

    @Test
    void onlyTheActiveWindowIsHiddenAgainWhenShown() throws Exception {
        // The adapter is never launched; only its KeepHiddenListener is exercised.
        RoatPkzEmbeddedAdapter adapter = adapterFor(directory);
        JFrame[] frames = new JFrame[2];
        try {
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = new JFrame();
                    frames[i].addComponentListener(new RoatPkzEmbeddedAdapter.KeepHiddenListener(adapter, frames[i]));
                }
                // activeWindow is set in the same event-thread task that shows both frames, before
                // either is shown.
                adapter.activeWindow = frames[0];
                frames[0].setVisible(true);
                frames[1].setVisible(true);
            });
            await("active window hidden", () -> {
                try {
                    return !visible(frames[0]);
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
            });
            // The frame that is not the active window stays shown.
            assertTrue(visible(frames[1]));
        } finally {
            // The frames are disposed on the event thread. The null check covers frames not yet
            // created if the setup task failed partway.
            SwingUtilities.invokeAndWait(() -> {
                for (JFrame frame : frames) {
                    if (frame != null) {
                        frame.dispose();
                    }
                }
            });
        }
    }
}
