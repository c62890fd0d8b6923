/*
 * Queries the script catalog off the Swing event thread, then in done() appends the returned
 * scripts that support the captured server profile and are not already listed. The request id and
 * selection id captured at construction let done() drop results once a newer request has started
 * or another server is selected. Catalog failures are logged as warnings, and the busy state is
 * ended after merging or after a failure.
 */
package com.raldanor.ui;

import app.client.RegistryException;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.scripts.ScriptDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that fetches the script catalog and adds the scripts matching the server profile that are not listed yet.
 */
final class DashboardFrame$4 extends SwingWorker<List<ScriptDefinition>, Void> {
    private final DashboardFrame frame;
    private final String selectionId;
    /**
     * Compared with the frame's catalogRequest value so that only the latest request's result is
     * applied.
     */
    private final long requestId;
    private final ServerProfile profile;

    DashboardFrame$4(DashboardFrame frame, String selectionId, long requestId, ServerProfile profile) {
        this.frame = frame;
        this.selectionId = selectionId;
        this.requestId = requestId;
        this.profile = profile;
    }

    @Override
    protected final List<ScriptDefinition> doInBackground() throws RegistryException {
        return this.frame.scriptCatalog.list(this.frame.authClient, this.selectionId);
    }

    @Override
    protected final void done() {
        // Ignore results of a request that has been superseded or whose selection changed.
        if (this.requestId != this.frame.catalogRequest || this.frame.selectedAdapter == null || !this.selectionId.equals(this.frame.selectedAdapter.getProfile().id())) {
            return;
        }
        try {
            Set<Object> known = new HashSet<>();
            for (int i = 0; i < this.frame.scriptListModel.size(); ++i) {
                known.add(this.frame.scriptListModel.get(i).manifest().id());
            }
            List<ScriptDefinition> advertised = this.get();
            // known.add returns false for an id already present, so this filter drops scripts
            // already in the list and repeats within the returned list. For example, returned ids
            // a, b, a with a already listed add only b.
            advertised.stream().filter(script -> DashboardFrame.supportsServer(script, this.profile)).filter(script -> known.add(script.manifest().id())).forEach(this.frame.scriptListModel::addElement);
        }
        catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            this.frame.logSink.warn("Scripts", cause == null ? "Script catalog failed" : cause.getMessage());
        }
        this.frame.endBusy();
    }
}
