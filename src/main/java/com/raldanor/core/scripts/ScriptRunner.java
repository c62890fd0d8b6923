package com.raldanor.core.scripts;

import app.client.Logger;
import app.client.ScriptRuntime;
import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfig;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.tracker.TrackerSink;
import com.raldanor.core.tracker.TrackerState;

import java.util.Map;

/**
 * Runs one script on its own thread against a server adapter: onStart once, onLoop until stopped
 * or the script asks to stop, sleeping the delay it returns, then onStop; the runtime is closed
 * last. An exception from the script is logged and ends the run.
 */
public final class ScriptRunner implements ScriptContext {
    private final BotScript script;
    private final ServerAdapter adapter;
    private final ScriptConfig config;
    private final ScriptRuntime runtime;
    private final Logger log;
    private final TrackerSink tracker;
    private final Runnable onFinished;
    private final String name;
    private final Thread thread;
    private volatile boolean stopRequested;

    public ScriptRunner(BotScript script, ServerAdapter adapter, Map<String, String> config,
                        ScriptRuntime runtime, Logger log, TrackerSink tracker, Runnable onFinished) {
        this.script = script;
        this.adapter = adapter;
        this.config = new ScriptConfig(config);
        this.runtime = runtime;
        this.log = log;
        this.tracker = tracker;
        this.onFinished = onFinished;
        this.name = script.manifest().name();
        this.thread = new Thread(this::run, "raldanor-script-" + script.manifest().id());
        this.thread.setDaemon(true);
    }

    public void start() {
        this.thread.start();
    }

    /**
     * Ends the run: the current loop finishes, a sleep is cut short, then onStop runs.
     */
    public void stop() {
        this.stopRequested = true;
        this.thread.interrupt();
    }

    public boolean isRunning() {
        return this.thread.isAlive();
    }

    private void run() {
        this.log.info(this.name, "Script started.");
        try {
            this.script.onStart(this);
            while (!this.stopRequested) {
                ScriptLoopResult result = this.script.onLoop(this);
                if (this.stopRequested) {
                    break;
                }
                Thread.sleep(result == null ? 0L : result.delayMillis());
            }
        } catch (InterruptedException stopped) {
            // Stop cut the sleep short.
        } catch (RuntimeException | LinkageError failure) {
            this.log.error(this.name, "Script failed: " + failure.getMessage(), failure);
        }
        try {
            this.script.onStop(this);
        } catch (RuntimeException | LinkageError failure) {
            this.log.error(this.name, "Script failed while stopping: " + failure.getMessage(), failure);
        } finally {
            if (this.runtime != null) {
                this.runtime.close();
            }
            this.log.info(this.name, "Script stopped.");
            this.onFinished.run();
        }
    }

    @Override
    public ScriptConfig config() {
        return this.config;
    }

    @Override
    public void log(String message) {
        this.log.info(this.name, message);
    }

    @Override
    public void requestStop(String reason) {
        this.log.info(this.name, "Stop requested: " + reason);
        this.stopRequested = true;
    }

    /**
     * Tracker actions go to the dashboard's tracker; every other action goes to the adapter, and
     * a rejection is logged.
     */
    @Override
    public ActionResult submit(BotAction action) {
        if (action.type() == ActionType.SCRIPT_PAINT) {
            this.tracker.update(TrackerState.fromAction(action));
            return ActionResult.accepted("Tracker updated");
        }
        ActionResult result = this.adapter.perform(action);
        if (!result.accepted()) {
            this.log.warn(this.name, "Action rejected: " + result.message());
        }
        return result;
    }

    @Override
    public ServerProfile server() {
        return this.adapter.getProfile();
    }
}
