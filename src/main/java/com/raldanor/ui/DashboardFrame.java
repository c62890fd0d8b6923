/*
 * Main window after sign-in, built around the session. Selecting a server creates or reuses its
 * adapter and fills the script list from the development launch and a background catalog request.
 * Starting a script either runs it at once or first downloads it on a worker, then hands it to a
 * ScriptRunner whose callbacks update the tracker and buttons through invokeLater. Background
 * results come back through SwingWorker done methods before they touch shared fields such as busy,
 * runner and catalogRequest. A one-shot timer drives heartbeats that renew or end the session, and
 * closing the window shuts everything down.
 */
package com.raldanor.ui;

import app.client.Logger;
import app.client.RegistryException;
import app.client.ScriptRuntime;
import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthContext;
import com.raldanor.auth.AuthException;
import com.raldanor.auth.AuthSession;
import com.raldanor.auth.ClientIntegrity;
import com.raldanor.auth.DeviceFingerprint;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.adapter.ClientLocations;
import com.raldanor.core.scripts.ScriptCatalog;
import com.raldanor.core.scripts.ScriptDefinition;
import com.raldanor.core.scripts.ScriptRunner;
import com.raldanor.core.tracker.TrackerState;
import com.raldanor.developer.DevelopmentLaunch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * The dashboard after sign-in: the session's servers, the scripts of the selected server with
 * their settings, the running script's tracker, the clients' surfaces and the log.
 */
public final class DashboardFrame extends JFrame {
    private static final Object[] trackerColumns = {"Tracker", "Value"};

    final AuthClient authClient;
    /**
     * Replaced by each successful heartbeat; the catalog's token supplier reads it at each
     * request, so the renewed token is the one sent.
     */
    AuthSession session;
    final DevelopmentLaunch developmentLaunch;
    ScriptCatalog scriptCatalog;
    final ConfigTableModel settingsModel = new ConfigTableModel();
    final DefaultListModel<ScriptDefinition> scriptListModel = new DefaultListModel<>();
    final UiLogSink logSink = new UiLogSink();
    /**
     * One adapter per server id, created on first selection and kept in insertion order so that
     * shutdown can stop each of them.
     */
    final Map<String, ServerAdapter> adapters = new LinkedHashMap<>();
    final ServerListPanel serverList;
    final JList<ScriptDefinition> scriptList = new JList<>(this.scriptListModel);
    final JTable settingsTable;
    final DefaultTableModel trackerModel = new DefaultTableModel(trackerColumns, 0);
    final ThemedTabbedPane clientTabs = new ThemedTabbedPane();
    final ModernButton startButton = new ModernButton("Start", ModernButton.Kind.PRIMARY);
    final ModernButton stopButton = new ModernButton("Stop", ModernButton.Kind.SECONDARY);
    final JLabel statusLabel = new JLabel();
    ServerAdapter selectedAdapter;
    /**
     * Increased by each selectServer; a CatalogWorker whose number no longer matches discards its
     * result.
     */
    long catalogRequest;
    /**
     * Non-null from startScript until scriptFinished's event-thread task runs; while it is set,
     * Start stays disabled.
     */
    ScriptRunner runner;
    /**
     * True while a catalog request or a download is outstanding; endBusy clears it.
     */
    private boolean busy;
    /**
     * Fires once per start; each successful heartbeat re-arms it with the new session's delay.
     */
    private final Timer heartbeatTimer;

    public DashboardFrame(AuthClient authClient, AuthSession session, DevelopmentLaunch developmentLaunch) {
        super("RaldaNor");
        this.authClient = authClient;
        this.session = session;
        this.developmentLaunch = developmentLaunch;
        this.scriptCatalog = new ScriptCatalog(() -> this.session.token);
        this.setIconImage(UiAssets.appIcon());
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.serverList = new ServerListPanel(this::selectServer, this::activateSelected);
        // Supported servers are added before maintenance ones, and the second argument is true
        // only for the latter.
        for (String id : session.supportedServers) {
            this.serverList.addServer(profileFor(id), false);
        }
        for (String id : session.maintenanceServers) {
            this.serverList.addServer(profileFor(id), true);
        }

        this.scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        // Each row shows the manifest name and version, for example "Miner  v1.2", through one
        // shared default renderer.
        this.scriptList.setCellRenderer((list, script, index, selected, focused) -> renderer
                .getListCellRendererComponent(list, script.manifest().name() + "  v" + script.manifest().version(),
                        index, selected, focused));
        // Every selection change, including the clear in selectServer, reloads the settings table
        // and the buttons.
        this.scriptList.addListSelectionListener(event -> this.showSettings(this.scriptList.getSelectedValue()));
        this.settingsTable = new SettingsTable(this, this.settingsModel);
        this.settingsTable.setRowHeight(24);
        this.startButton.addActionListener(event -> this.startSelectedScript());
        this.stopButton.addActionListener(event -> this.stopScript());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        buttons.setOpaque(false);
        buttons.add(this.stopButton);
        buttons.add(this.startButton);
        JPanel scripts = new JPanel(new GridLayout(3, 1, 0, 6));
        scripts.setOpaque(false);
        scripts.add(titled("Scripts", new JScrollPane(this.scriptList)));
        scripts.add(titled("Settings", new JScrollPane(this.settingsTable)));
        scripts.add(titled("Tracker", new JScrollPane(new JTable(this.trackerModel))));
        JPanel side = new JPanel(new BorderLayout());
        side.setBackground(ModernTheme.windowBackground);
        side.setPreferredSize(new Dimension(320, 0));
        side.add(scripts, BorderLayout.CENTER);
        side.add(buttons, BorderLayout.SOUTH);

        this.clientTabs.setBackground(ModernTheme.darkBackground);
        this.clientTabs.setForeground(ModernTheme.textPrimary);
        this.logSink.area.setRows(8);
        JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.clientTabs, new JScrollPane(this.logSink.area));
        // The client surfaces get three quarters of any extra height and the log gets the rest.
        center.setResizeWeight(0.75);

        this.statusLabel.setForeground(ModernTheme.textSecondary);
        this.statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        this.statusLabel.setText("Signed in as " + session.username + ". Select a server.");
        JPanel root = new JPanel(new BorderLayout(6, 6));
        root.setBackground(ModernTheme.windowBackground);
        root.add(titled("Servers", new JScrollPane(this.serverList)), BorderLayout.WEST);
        root.add(center, BorderLayout.CENTER);
        root.add(side, BorderLayout.EAST);
        root.add(this.statusLabel, BorderLayout.SOUTH);
        this.setContentPane(root);
        this.setSize(1280, 800);
        this.setLocationRelativeTo(null);
        this.updateButtons();

        // The delay is at least one second: 0 gives 1000 ms and 45 gives 45000 ms. With 0 or less
        // the timer is built but not started, so no heartbeat runs.
        this.heartbeatTimer = new Timer(Math.max(1, session.heartbeatAfterSeconds) * 1000, event -> this.heartbeat());
        this.heartbeatTimer.setRepeats(false);
        if (session.heartbeatAfterSeconds > 0) {
            this.heartbeatTimer.start();
        }
    }

    private static JComponent titled(String title, JComponent content) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel label = new JLabel(title);
        label.setForeground(ModernTheme.labelColor);
        label.setFont(ModernTheme.font(Font.BOLD, 12));
        label.setBorder(BorderFactory.createEmptyBorder(6, 6, 4, 6));
        panel.add(label, BorderLayout.NORTH);
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    private static ServerProfile profileFor(String serverId) {
        // Both id and display name are the server id string.
        return new ServerProfile(serverId, serverId, Optional.of(ClientLocations.workingDirectory(serverId)));
    }

    /**
     * True when the script lists this server among its supported ones.
     */
    static boolean supportsServer(ScriptDefinition script, ServerProfile profile) {
        return script.manifest().supportedServers().contains(profile.id());
    }

    /**
     * Makes the server's adapter the selected one and lists its scripts: the development script
     * when the session holds its grant, then the signed catalog's.
     */
    final void selectServer(ServerProfile profile) {
        // computeIfAbsent returns the existing adapter, so selecting a server again keeps its
        // running client.
        this.selectedAdapter = this.adapters.computeIfAbsent(profile.id(),
                id -> ClientLocations.createAdapter(profile, this.logSink));
        // Clearing the list clears its selection, and with it the settings table.
        this.scriptListModel.clear();
        // The development script needs both a development launch and the session's development
        // grant.
        if (this.developmentLaunch != null && this.session.development != null) {
            try {
                ScriptDefinition script = this.developmentLaunch.loadDefinition(this.session.development);
                if (supportsServer(script, profile)) {
                    this.scriptListModel.addElement(script);
                }
            } catch (RuntimeException exception) {
                // A failure here is logged, and the catalog is still fetched.
                this.logSink.error("Scripts", exception.getMessage(), exception);
            }
        }
        this.statusLabel.setText(profile.displayName() + " selected.");
        // Start stays disabled until the catalog worker for this request calls endBusy.
        this.busy = true;
        this.updateButtons();
        // The pre-incremented counter tags this request as the newest one.
        new CatalogWorker(this, profile.id(), ++this.catalogRequest, profile).execute();
    }

    /**
     * Launches the selected server's client and shows its surface.
     */
    final void activateSelected() {
        ServerAdapter adapter = this.selectedAdapter;
        if (adapter == null) {
            return;
        }
        // launch is called on each activation, and the adapter decides what a repeated launch
        // does.
        adapter.launch();
        JComponent panel = adapter.getPanel();
        // The tab is added once per panel instance; later activations only select it.
        if (this.clientTabs.indexOfComponent(panel) < 0) {
            this.clientTabs.addTab(adapter.getProfile().displayName(), panel);
        }
        this.clientTabs.setSelectedComponent(panel);
        this.statusLabel.setText(adapter.getProfile().displayName() + ": " + adapter.getRuntimeState());
    }

    private void showSettings(ScriptDefinition script) {
        if (script == null) {
            // A null selection loads an empty map and no key list, which empties the table; the
            // cast picks the load overload whose second parameter is a List.
            this.settingsModel.load(Map.of(), (List<String>) null);
        } else {
            this.settingsModel.load(script.defaultConfig(), script.configuration());
        }
        this.updateButtons();
    }

    final void startSelectedScript() {
        ScriptDefinition script = this.scriptList.getSelectedValue();
        ServerAdapter adapter = this.selectedAdapter;
        // Ignored while no script or server is selected, a script is running or a request is
        // pending, the same conditions that disable Start.
        if (script == null || adapter == null || this.runner != null || this.busy) {
            return;
        }
        if (this.settingsTable.isEditing()) {
            // Commits a value that is still being typed, so copyValues sees it.
            this.settingsTable.getCellEditor().stopCellEditing();
        }
        Map<String, String> settings = this.settingsModel.copyValues();
        // A remote script is downloaded first and started from the worker's done; a local one
        // starts at once with no runtime.
        if (script.isRemote()) {
            this.busy = true;
            this.updateButtons();
            new DownloadWorker(this, script, adapter, settings).execute();
        } else {
            this.startScript(script, adapter, settings, null);
        }
    }

    /**
     * Runs the script on its own thread; its config is defaultConfig with the table's values on
     * top.
     */
    final void startScript(ScriptDefinition script, ServerAdapter adapter, Map<String, String> settings, ScriptRuntime runtime) {
        // Table values override defaults: defaults {speed=1, mode=a} with settings {speed=3} give
        // {speed=3, mode=a}. The defaults' key order is kept, and keys found only in the settings
        // follow.
        Map<String, String> config = new LinkedHashMap<>(script.defaultConfig());
        config.putAll(settings);
        try {
            // script.create runs here on the caller's thread; a remote factory's reflection
            // failure arrives as IllegalStateException and is caught below.
            this.runner = new ScriptRunner(script.create(), adapter, config, runtime, this.logSink,
                    state -> SwingUtilities.invokeLater(() -> this.showTracker(state)), this::scriptFinished);
        } catch (RuntimeException exception) {
            // On failure no runner owns the runtime, so it is closed here and runner stays null.
            if (runtime != null) {
                runtime.close();
            }
            this.logSink.error("Scripts", "Script could not be created: " + exception.getMessage(), exception);
            return;
        }
        this.runner.start();
        this.statusLabel.setText("Running " + script.manifest().name() + " on " + adapter.getProfile().displayName() + ".");
        this.updateButtons();
    }

    private void scriptFinished() {
        // The runner's callback may arrive on another thread, so the field and the buttons are
        // changed on the event thread.
        SwingUtilities.invokeLater(() -> {
            this.runner = null;
            // After a refused heartbeat the status keeps saying that the session ended.
            if (AuthContext.isActive()) {
                this.statusLabel.setText("Script stopped.");
            }
            this.updateButtons();
        });
    }

    final void stopScript() {
        if (this.runner != null) {
            // Only asks the runner to stop; runner is cleared later by scriptFinished.
            this.runner.stop();
        }
    }

    private void showTracker(TrackerState state) {
        // A disabled tracker shows no rows but keeps its column headers.
        this.trackerModel.setDataVector(state.enabled() ? state.toRows() : new Object[0][], trackerColumns);
    }

    /**
     * Ends the busy state of a catalog request or a download.
     */
    final void endBusy() {
        this.busy = false;
        this.updateButtons();
    }

    private void updateButtons() {
        // Start needs no pending request, no running script, a selected server and a selected
        // script; Stop needs only a running script.
        this.startButton.setEnabled(!this.busy && this.runner == null && this.selectedAdapter != null
                && this.scriptList.getSelectedValue() != null);
        this.stopButton.setEnabled(this.runner != null);
    }

    /**
     * Renews the session through the signed API. A refusal clears the session, stops the scripts
     * and says so; a renewed session schedules the next heartbeat.
     */
    final void heartbeat() {
        AuthSession current = this.session;
        // The session is captured now, and the worker renews that one even if the field changes
        // before it runs.
        new HeartbeatWorker(this, current).execute();
    }

    @Override
    protected void processWindowEvent(WindowEvent event) {
        if (event.getID() == WindowEvent.WINDOW_CLOSING) {
            // Runs before super, so cleanup happens before the dispose that DISPOSE_ON_CLOSE
            // performs there.
            this.shutdown();
        }
        super.processWindowEvent(event);
    }

    /**
     * Stops scripts and clients, logs out, clears the session and closes the development launch.
     */
    final void shutdown() {
        // Stopped first, so no heartbeat starts during teardown.
        this.heartbeatTimer.stop();
        // The running script is asked to stop before the adapters it acts on are stopped.
        this.stopScript();
        for (ServerAdapter adapter : this.adapters.values()) {
            adapter.stop();
        }
        // Logs out with whatever session the last successful heartbeat left in the field.
        this.authClient.logout(this.session);
        AuthContext.clear();
        if (this.developmentLaunch != null) {
            this.developmentLaunch.close();
        }
    }

    private static final class HeartbeatWorker extends SwingWorker<AuthSession, Void> {
        private final DashboardFrame frame;
        private final AuthSession current;

        HeartbeatWorker(DashboardFrame frame, AuthSession current) {
            this.frame = frame;
            this.current = current;
        }

        @Override
        protected AuthSession doInBackground() throws AuthException {
            // Device details are collected again for every heartbeat.
            DeviceFingerprint device = DeviceFingerprint.collect();
            // A new random UUID goes with each request.
            AuthClient.HeartbeatRequest request = new AuthClient.HeartbeatRequest(
                    this.current.sessionId, this.current.deviceId, device.fingerprintHash,
                    this.frame.authClient.config.clientVersion(), ClientIntegrity.clientHash(),
                    device.machineName, device.hardwareId, device.macAddresses, device.osName,
                    device.osVersion, device.osArch, device.locale, device.timezone, device.cpuCores,
                    device.javaVersion, true, UUID.randomUUID().toString());
            AuthClient.LoginPayload payload = this.frame.authClient.postVerified(
                    "/auth/heartbeat", request, this.current.token, AuthClient.LoginPayload.class);
            // The renewed session keeps the device id of the session being renewed.
            AuthSession renewed = this.frame.authClient.toSession(payload, this.current.deviceId);
            // The global context switches on the worker thread, before done replaces the frame's
            // session.
            AuthContext.activate(renewed);
            return renewed;
        }

        @Override
        protected void done() {
            try {
                this.frame.session = this.get();
                // The next beat uses the renewed session's interval, with a floor of one second.
                this.frame.heartbeatTimer.setInitialDelay(Math.max(1, this.frame.session.heartbeatAfterSeconds) * 1000);
                this.frame.heartbeatTimer.restart();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                // Any failure from the signed request lands here, and the timer is not restarted,
                // so no further heartbeats run.
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                AuthContext.clear();
                this.frame.stopScript();
                this.frame.logSink.error("Session", "Session refused: " + cause.getMessage(), cause);
                this.frame.statusLabel.setText("Session ended: " + cause.getMessage());
            }
        }
    }

    /**
     * JTable that uses a combo box editor for value cells that offer choices and a checkbox editor for boolean rows.
     */
    static final class SettingsTable extends JTable {
        private final DashboardFrame frame;

        SettingsTable(DashboardFrame frame, ConfigTableModel model) {
            super(model);
            this.frame = frame;
        }

        @Override
        public final TableCellEditor getCellEditor(final int row, final int column) {
            // Editors are chosen by model row, so a sorted or filtered view still gets the editor of
            // the row it shows.
            final int modelRow = this.convertRowIndexToModel(row);
            final ConfigTableModel settings = this.frame.settingsModel;
            // Rows outside the key list fall back to the empty key.
            final String key = modelRow >= 0 && modelRow < settings.visibleKeys.size() ? settings.visibleKeys.get(modelRow) : "";
            // A key with no choice list yields an empty list, which skips the combo editor below.
            final List<String> choices = settings.choices.getOrDefault(key, List.of());
            // In the value column, a choice list takes precedence over the boolean check; other
            // columns keep the default editor.
            if (column == 1 && !choices.isEmpty()) {
                // A new combo and editor are built each time editing starts, so the current choice
                // list is always the one offered.
                final JComboBox<String> combo = new JComboBox<String>(choices.toArray(String[]::new));
                combo.setBackground(ModernTheme.fieldBackground);
                combo.setForeground(ModernTheme.textPrimary);
                combo.setFont(ModernTheme.font(Font.BOLD, 12));
                return new DefaultCellEditor(combo);
            }
            if (column == 1 && this.frame.settingsModel.isBooleanRow(modelRow)) {
                return this.getDefaultEditor(Boolean.class);
            }
            return super.getCellEditor(row, column);
        }
    }

    /**
     * Background worker that fetches the script catalog and adds the scripts matching the server profile that are not listed yet.
     */
    static final class CatalogWorker extends SwingWorker<List<ScriptDefinition>, Void> {
        private final DashboardFrame frame;
        private final String selectionId;
        private final long requestId;
        private final ServerProfile profile;

        CatalogWorker(DashboardFrame frame, String selectionId, long requestId, ServerProfile profile) {
            this.frame = frame;
            this.selectionId = selectionId;
            this.requestId = requestId;
            this.profile = profile;
        }

        @Override
        protected final List<ScriptDefinition> doInBackground() throws RegistryException {
            // The server id is sent as server_id; only entries with an id and a release come back.
            return this.frame.scriptCatalog.list(this.frame.authClient, this.selectionId);
        }

        @Override
        protected final void done() {
            // Ignore results of a request that has been superseded or whose selection changed.
            if (this.requestId != this.frame.catalogRequest || this.frame.selectedAdapter == null || !this.selectionId.equals(this.frame.selectedAdapter.getProfile().id())) {
                // busy is left set on this return, because the newer request set it and that
                // request's own worker ends it.
                return;
            }
            try {
                // Seeded with the ids already listed, so the filter below adds each id at most once,
                // even when the fetched list repeats one.
                Set<Object> known = new HashSet<>();
                // For example, with development script "a" already listed, a fetched list of a, b,
                // b adds a single b.
                for (int i = 0; i < this.frame.scriptListModel.size(); ++i) {
                    known.add(this.frame.scriptListModel.get(i).manifest().id());
                }
                List<ScriptDefinition> advertised = this.get();
                // known.add returns false for an id already present, dropping that script.
                advertised.stream().filter(script -> DashboardFrame.supportsServer(script, this.profile)).filter(script -> known.add(script.manifest().id())).forEach(this.frame.scriptListModel::addElement);
            }
            catch (InterruptedException interruptedException) {
                // Restore the interrupt flag that get() cleared.
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException exception) {
                Throwable cause = exception.getCause();
                // A null cause gets a fixed message instead of a null text.
                this.frame.logSink.warn("Scripts", cause == null ? "Script catalog failed" : cause.getMessage());
            }
            // Stale results return before this point, so this runs only for the current request.
            this.frame.endBusy();
        }
    }

    /**
     * Background worker that downloads the selected script and hands it with its runtime to the dashboard.
     */
    static final class DownloadWorker extends SwingWorker<ScriptCatalog.DownloadResult, Void> {
        private final DashboardFrame frame;
        private final ScriptDefinition script;
        private final ServerAdapter adapter;
        private final Map<String, String> settings;

        DownloadWorker(DashboardFrame frame, ScriptDefinition script, ServerAdapter adapter, Map<String, String> settings) {
            this.frame = frame;
            this.script = script;
            this.adapter = adapter;
            this.settings = settings;
        }

        @Override
        protected final ScriptCatalog.DownloadResult doInBackground() throws RegistryException {
            // Runs off the event thread; any failure reaches done() through get() as an
            // ExecutionException.
            return this.frame.scriptCatalog.download(this.frame.authClient, this.script, this.adapter.getProfile().id());
        }

        @Override
        protected final void done() {
            try {
                ScriptCatalog.DownloadResult loaded = this.get();
                // The selection changed while downloading; discard the runtime.
                if (this.frame.selectedAdapter != this.adapter) {
                    // A runtime that is not handed to the frame is closed here.
                    loaded.runtime().close();
                    return;
                }
                // From here the runtime belongs to startScript, which closes it if the script
                // cannot be created.
                this.frame.startScript(loaded.script(), this.adapter, this.settings, loaded.runtime());
            }
            catch (InterruptedException interruptedException) {
                // Restore the interrupt flag that get() cleared.
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException exception) {
                Throwable cause = exception.getCause();
                // The failure is shown in a modal dialog on the event thread, and is not written
                // to the log sink.
                JOptionPane.showMessageDialog(this.frame, cause == null ? "Script download failed." : cause.getMessage(), "Script download", JOptionPane.ERROR_MESSAGE);
            }
            finally {
                // Runs on every path, including the discarded-selection return.
                this.frame.endBusy();
            }
        }
    }

    /**
     * The dashboard's log, shown in the window; safe to call from any thread.
     */
    public static final class UiLogSink implements Logger {
        /**
         * Time of day only, for example 14:03:07.
         */
        private static final DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm:ss");
        final JTextArea area = new JTextArea();

        public UiLogSink() {
            this.area.setEditable(false);
            this.area.setLineWrap(true);
            this.area.setBackground(ModernTheme.darkBackground);
            this.area.setForeground(ModernTheme.textPrimary);
            this.area.setFont(ModernTheme.font(Font.PLAIN, 12));
        }

        @Override
        public void info(String context, String message) {
            this.append("INFO", context, message);
        }

        @Override
        public void warn(String context, String message) {
            this.append("WARN", context, message);
        }

        @Override
        public void error(String context, String message, Throwable throwable) {
            // Only the message goes to the window; the stack trace goes to standard error.
            this.append("ERROR", context, message);
            if (throwable != null) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                System.err.print(trace);
            }
        }

        private void append(String level, String context, String message) {
            // For example, "14:03:07 WARN [Scripts] Script catalog failed"; the trailing newline
            // makes each append its own line.
            String line = LocalTime.now().format(clock) + " " + level + " [" + context + "] " + message + "\n";
            // The console line is printed at once on the calling thread, while the window append
            // is queued for the event thread.
            System.out.print(line);
            SwingUtilities.invokeLater(() -> this.area.append(line));
        }
    }
}
