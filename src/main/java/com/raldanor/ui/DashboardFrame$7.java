/*
 * Downloads the chosen script for the selected server off the event thread, then starts it on the
 * event thread with the downloaded runtime and the settings captured at construction. If the
 * selected adapter is no longer the captured one, the runtime is closed instead of started.
 * Download failures appear as an error dialog, and the finally block ends the busy state in every
 * outcome.
 */
package com.raldanor.ui;

import app.client.RegistryException;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.scripts.ScriptCatalog;
import com.raldanor.core.scripts.ScriptDefinition;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Background worker that downloads the selected script and hands it with its runtime to the dashboard.
 */
final class DashboardFrame$7
extends SwingWorker<ScriptCatalog.DownloadResult, Void> {
    private final DashboardFrame frame;
    private final ScriptDefinition script;
    private final ServerAdapter profile;
    /**
     * Carried unchanged from construction to startScript.
     */
    private final Map settings;

    DashboardFrame$7(DashboardFrame frame, ScriptDefinition script, ServerAdapter profile, Map settings) {
        this.frame = frame;
        this.script = script;
        this.profile = profile;
        this.settings = settings;
    }

    @Override
    protected final ScriptCatalog.DownloadResult doInBackground() throws RegistryException {
        return this.frame.scriptCatalog.download(this.frame.authClient, this.script, this.profile.getProfile().id());
    }

    @Override
    protected final void done() {
        try {
            ScriptCatalog.DownloadResult loaded = this.get();
            // The selection changed while downloading; discard the runtime.
            if (this.frame.selectedAdapter != this.profile) {
                // Nothing else receives the runtime on this path, so it is closed here.
                loaded.runtime().close();
                return;
            }
            this.frame.startScript(loaded.script(), this.profile, this.settings, loaded.runtime());
        }
        catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Message type 0 is JOptionPane.ERROR_MESSAGE.
            JOptionPane.showMessageDialog(this.frame, cause == null ? "Script download failed." : cause.getMessage(), "Script download", 0);
        }
        finally {
            this.frame.endBusy();
        }
    }
}
