package com.raldanor.ui;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import x.Q;
import x.e;
import x.r;

/**
 * Background worker that downloads the selected script and hands it with its runtime to the dashboard.
 */
final class DashboardFrame$7
extends SwingWorker<Q, Void> {
    private final DashboardFrame frame;
    private final x.V script;
    private final r profile;
    private final Map settings;

    DashboardFrame$7(DashboardFrame frame, x.V script, r profile, Map settings) {
        this.frame = frame;
        this.script = script;
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    protected final Q doInBackground() throws e {
        // Runs off the event thread; any failure reaches done() through get() as an
        // ExecutionException.
        return this.frame.a_26.a(this.frame.a_30, this.script, this.profile.a_2().id());
    }

    @Override
    protected final void done() {
        try {
            Q loaded = this.get();
            // The selection changed while downloading; discard the runtime.
            if (this.frame.a_45 != this.profile) {
                // A runtime that is not handed to the frame is closed here.
                loaded.runtime().close();
                return;
            }
            this.frame.a(loaded.script(), this.profile, this.settings, loaded.runtime());
        }
        catch (InterruptedException interruptedException) {
            // Restore the interrupt flag that get() cleared.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Message type 0 is JOptionPane.ERROR_MESSAGE.
            JOptionPane.showMessageDialog(this.frame, cause == null ? "Script download failed." : cause.getMessage(), "Script download", 0);
        }
        finally {
            // Runs on every path, including the discarded-selection return.
            this.frame.c_4();
        }
    }
}
