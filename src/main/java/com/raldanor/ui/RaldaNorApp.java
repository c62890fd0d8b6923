/*
 * Starts the client. It reads configuration and an optional development launch from the
 * environment and runs the sign-in dialog on the event thread until it finishes. It then activates
 * the returned session and opens the dashboard. No session means an exit with status 0, while a
 * bad launch setting or a refused session ends through fail with status 1.
 */
package com.raldanor.ui;

import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthConfig;
import com.raldanor.auth.AuthContext;
import com.raldanor.auth.AuthSession;
import com.raldanor.developer.DevelopmentLaunch;
import com.raldanor.update.UpdateClient;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program's start: sign in through AuthDialog, then open the dashboard with the session.
 */
public final class RaldaNorApp {
    private RaldaNorApp() {
    }

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        AuthConfig config = AuthConfig.fromEnvironment();
        DevelopmentLaunch launch;
        try {
            launch = DevelopmentLaunch.fromEnvironment().orElse(null);
        } catch (IllegalArgumentException exception) {
            // An invalid development launch setting stops start-up before any window opens.
            fail(exception.getMessage());
            return;
        }
        AuthClient authClient = new AuthClient(config, launch);
        UpdateClient updateClient = new UpdateClient(config);
        AtomicReference<AuthSession> signedIn = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            AuthDialog dialog = new AuthDialog(authClient, updateClient);
            dialog.modalLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            dialog.setVisible(true);
            // enter blocks this event-thread task but keeps dispatching events, so the dialog
            // stays usable; the session is read only after the loop is exited.
            dialog.modalLoop.enter();
            signedIn.set(dialog.session);
        });
        AuthSession session = signedIn.get();
        if (session == null) {
            // The launch is closed here because the dashboard, which otherwise receives it, is
            // never created on this path.
            if (launch != null) {
                launch.close();
            }
            System.exit(0);
            return;
        }
        try {
            AuthContext.activate(session);
        } catch (SecurityException exception) {
            fail(exception.getMessage());
            return;
        }
        SwingUtilities.invokeLater(() -> {
            DashboardFrame dashboard = new DashboardFrame(authClient, session, launch);
            dashboard.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosed(java.awt.event.WindowEvent event) {
                    // Disposing the dashboard window ends the whole program.
                    System.exit(0);
                }
            });
            dashboard.setVisible(true);
        });
    }

    private static void fail(String message) {
        System.err.println(message);
        // In a headless environment only the stderr line is written, since no dialog can be shown.
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, "RaldaNor", JOptionPane.ERROR_MESSAGE);
        }
        System.exit(1);
    }
}
