/*
 * Runs a game client inside this JVM. launch reads the Main-Class from the client jar, loads it
 * through a dedicated URLClassLoader, and calls its main on a daemon thread, while an
 * application-wide AWT listener waits for the first window whose components that loader defined.
 * That window is hidden and kept hidden, and its content is moved into this adapter's panel, which
 * otherwise shows a log of messages. stop first clears the shared loader, window and thread
 * fields, so the window listener, KeepHiddenListener and the client thread stop acting, then
 * disposes the window and closes the loader on the event thread.
 */
package com.raldanor.servers.roatpkz.adapter;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.adapter.ClientLocations;
import com.raldanor.core.adapter.ProcessSurfacePanel;
import com.raldanor.ui.DashboardFrame;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Runs the roatpkz game client inside this program: its jar is loaded in its own class loader,
 * its Main-Class main runs on a thread, and the window it opens is kept hidden while its content
 * is shown in this adapter's panel.
 */
public final class RoatPkzEmbeddedAdapter implements ServerAdapter {
    private final ServerProfile profile;
    private final DashboardFrame.UiLogSink logSink;
    /**
     * Holds either the messages surface or the embedded client content, never both; onWindowEvent
     * and stop swap between them.
     */
    private final JPanel panel = new JPanel(new BorderLayout());
    private final ProcessSurfacePanel messages;
    /**
     * Kept as one field so that stop removes the same listener instance that launch added.
     */
    private final AWTEventListener windowListener = this::onWindowEvent;
    /**
     * The client's window while it is embedded; KeepHiddenListener hides it whenever it is
     * shown while it is still this field's value.
     */
    volatile Window activeWindow;
    private volatile ServerRuntimeState runtimeState = ServerRuntimeState.DISCONNECTED;
    /**
     * Set in launch once main has been found, and cleared by stop; while it is non-null, launch
     * treats the client as running.
     */
    private volatile URLClassLoader loader;
    private volatile Thread clientThread;
    /**
     * Counts getGameState calls, not game ticks.
     */
    private volatile long tickCount;

    public RoatPkzEmbeddedAdapter(ServerProfile profile, DashboardFrame.UiLogSink logSink) {
        this.profile = profile;
        this.logSink = logSink;
        this.messages = new ProcessSurfacePanel(profile);
        panel.add(messages, BorderLayout.CENTER);
    }

    @Override
    public ServerProfile getProfile() {
        return profile;
    }

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    public synchronized void launch() {
        // A second launch while a loader exists does not start another client; it only resets the
        // state to RUNNING.
        if (loader != null) {
            log("Client already running.");
            runtimeState = ServerRuntimeState.RUNNING;
            return;
        }
        runtimeState = ServerRuntimeState.LAUNCHING;
        log("Launching " + profile.displayName() + " client.");
        // Without a configured directory, the current directory is the one checked.
        Path workingDirectory = profile.workingDirectory().orElse(Path.of("."));
        if (!Files.isDirectory(workingDirectory)) {
            runtimeState = ServerRuntimeState.ERROR;
            log("Missing working directory: " + workingDirectory);
            return;
        }
        Path jar = ClientLocations.clientJar(profile);
        URLClassLoader current = null;
        try {
            String mainClass;
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                // A jar with no manifest yields a null main class and takes the IOException path
                // below.
                mainClass = jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes().getValue("Main-Class");
            }
            if (mainClass == null) {
                throw new IOException("No Main-Class in " + jar);
            }
            // The platform loader as parent keeps this program's classes out of the client's sight.
            current = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
            // getMethod finds only a public main taking String[]; if it is missing,
            // NoSuchMethodException is caught below before loader is set.
            Method main = current.loadClass(mainClass).getMethod("main", String[].class);
            // Set before the window listener is registered, so a window the client opens at once
            // is already matched against this loader.
            loader = current;
            // The client's first window is taken when it opens; see onWindowEvent.
            Toolkit.getDefaultToolkit().addAWTEventListener(windowListener, AWTEvent.WINDOW_EVENT_MASK);
            URLClassLoader launched = current;
            Thread thread = new Thread(() -> runMain(main, launched), "raldanor-" + profile.id() + "-client");
            // Client code that resolves classes through the context loader then finds the classes
            // of its own jar.
            thread.setContextClassLoader(current);
            // As a daemon, the thread does not keep the JVM alive if the client's main never
            // returns.
            thread.setDaemon(true);
            clientThread = thread;
            // The state becomes RUNNING before the thread starts, so an immediate failure in
            // runMain overwrites it with ERROR and not the reverse.
            runtimeState = ServerRuntimeState.RUNNING;
            thread.start();
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            runtimeState = ServerRuntimeState.ERROR;
            logSink.error(profile.id(), "Failed to launch client", exception);
            log("Launch failed: " + exception);
            // Only a loader that was never stored in the field is closed here; once loader holds
            // it, stop is the one that closes it.
            if (current != null && loader != current) {
                closeLoader(current);
            }
        }
    }

    private void runMain(Method main, URLClassLoader launched) {
        // A main that returns normally changes nothing here, and the state stays RUNNING.
        try {
            // The cast passes the empty array as main's single argument instead of spreading it as
            // varargs.
            main.invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException | IllegalAccessException | RuntimeException exception) {
            // Reflection wraps whatever main throws, so the logged cause is the client's own
            // exception.
            Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
            // A client that failed after stop or a relaunch no longer owns the state.
            if (loader == launched) {
                runtimeState = ServerRuntimeState.ERROR;
            }
            logSink.error(profile.id(), "Client failed", cause);
            log("Client failed: " + cause);
        }
    }

    /**
     * Takes the first window opened whose class, or a component's class, the client's loader
     * defined: it is hidden, kept hidden by KeepHiddenListener, and its content moves into
     * this adapter's panel.
     */
    private void onWindowEvent(AWTEvent event) {
        // Read once, so the checks below and definedBy use the same loader even if stop clears the
        // field in the meantime.
        URLClassLoader current = loader;
        // Only the first matching window is taken; later windows, including further ones from the
        // same client, pass untouched until stop clears activeWindow.
        if (event.getID() != WindowEvent.WINDOW_OPENED || current == null || activeWindow != null) {
            return;
        }
        Window window = ((WindowEvent) event).getWindow();
        if (!definedBy(window, current)) {
            return;
        }
        activeWindow = window;
        // The listener is attached before the hide, so any later show of the window is caught.
        window.addComponentListener(new KeepHiddenListener(this, window));
        window.setVisible(false);
        Container content;
        if (window instanceof RootPaneContainer container) {
            content = container.getContentPane();
            // The window keeps an empty content pane of its own after its original pane moves into
            // this panel.
            container.setContentPane(new JPanel());
        } else {
            content = new JPanel(new BorderLayout());
            for (Component component : window.getComponents()) {
                content.add(component, BorderLayout.CENTER);
            }
        }
        // Removes the messages surface; stop puts it back.
        panel.removeAll();
        panel.add(content, BorderLayout.CENTER);
        panel.revalidate();
        panel.repaint();
        log("Client window embedded.");
    }

    /**
     * Searches the component tree depth-first and stops at the first match. For example, a JDK
     * JFrame qualifies when a canvas several levels down comes from the client's jar.
     */
    private static boolean definedBy(Component component, ClassLoader classLoader) {
        if (component.getClass().getClassLoader() == classLoader) {
            return true;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                if (definedBy(child, classLoader)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized void stop() {
        URLClassLoader current = loader;
        Window window = activeWindow;
        Thread thread = clientThread;
        // Cleared first so the re-hide listener and a failing client thread no longer act.
        loader = null;
        activeWindow = null;
        clientThread = null;
        Toolkit.getDefaultToolkit().removeAWTEventListener(windowListener);
        if (thread != null) {
            // The interrupt is only a request; nothing here waits for the thread to end.
            thread.interrupt();
        }
        // Both event-thread tasks are queued in this order, or run inline in this order when stop
        // is called on the event thread, so disposal comes before the loader closes.
        onEdt(() -> {
            if (window != null) {
                window.dispose();
            }
            panel.removeAll();
            panel.add(messages, BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
        });
        if (current != null) {
            // Closed after the window's disposal so its last paints still find their classes.
            onEdt(() -> closeLoader(current));
            log("Client stopped.");
        }
        // Set even when nothing was running, so stop on an idle adapter also reports STOPPED.
        runtimeState = ServerRuntimeState.STOPPED;
    }

    @Override
    public ServerRuntimeState getRuntimeState() {
        return runtimeState;
    }

    @Override
    public GameState getGameState() {
        tickCount++;
        // Only CONNECTED counts. RUNNING, the state launch sets, reports connected as false.
        boolean connected = runtimeState == ServerRuntimeState.CONNECTED;
        return GameState.empty().withTick(tickCount).withConnected(connected);
    }

    @Override
    public ActionResult perform(BotAction action) {
        // Every action is rejected, and the message names the action's type.
        return ActionResult.rejected(profile.displayName() + " embedded adapter has no packet/action bridge yet: " + action.type());
    }

    private void closeLoader(URLClassLoader classLoader) {
        try {
            classLoader.close();
        } catch (IOException exception) {
            // A close failure is logged as a warning and is not passed on to the caller.
            logSink.warn(profile.id(), "Client class loader not closed: " + exception.getMessage());
        }
    }

    private static void onEdt(Runnable task) {
        // Runs inline on the event thread and is queued otherwise; either way, tasks from one
        // thread keep their order.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    private void log(String message) {
        logSink.info(profile.id(), message);
        // The line reaches the sink at once, and reaches the on-screen panel later on the event
        // thread.
        SwingUtilities.invokeLater(() -> messages.appendLine(message));
    }

    /**
     * One is created for each embedded window. After stop sets activeWindow to null its check
     * fails, so the window is not hidden again while it is being disposed.
     */
    static final class KeepHiddenListener extends ComponentAdapter {

        private Window window;
        private RoatPkzEmbeddedAdapter adapter;

        KeepHiddenListener(RoatPkzEmbeddedAdapter adapter, Window window) {
            this.adapter = adapter;
            this.window = window;
        }

        @Override
        public final void componentShown(ComponentEvent ev) {
            // Re-hides the window whenever it is shown while still the adapter's active window. The
            // hide is deferred so it runs after the show finishes.
            if (this.adapter.activeWindow == this.window) {
                SwingUtilities.invokeLater(() -> {
                    this.window.setVisible(false);
                });
            }
        }
    }
}
