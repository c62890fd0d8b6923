/*
 * Runs ScriptRunner with an anonymous script, logger and runtime that all record into one shared
 * event list, and a RejectingAdapter that refuses every action. The runner also gets the tracker
 * list's add method and a callback that releases the finished latch. Each test waits on that latch
 * and then checks which events were recorded and in what order. The runner's thread writes the
 * events while the test thread reads them, so the list is a concurrent one.
 */
package com.raldanor.core.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.Logger;
import app.client.ScriptRuntime;
import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.tracker.TrackerState;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The runner's stop paths: Stop during a long sleep, requestStop, and an exception from the
 * script; each ends with onStop and the runtime closed.
 */
class ScriptRunnerTest {
    /**
     * Entries that start with "log " come from the logger; the rest mark lifecycle steps and
     * action results.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Released once by the runner's completion callback. JUnit makes a new test instance per
     * method, so each test has its own latch.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    @Test
    void stopCutsTheSleepShortThenOnStopRunsAndTheRuntimeCloses() throws Exception {
        // Released when onLoop runs, so the stop comes while the runner waits out the delay
        // returned by the loop.
        CountDownLatch looped = new CountDownLatch(1);
        ScriptRunner runner = this.run(context -> {
            looped.countDown();
            // A 60-second delay is far longer than the 5-second wait, so finishing in time shows
            // that stop cut the sleep short.
            return ScriptLoopResult.afterMillis(60_000);
        });
        assertTrue(looped.await(5, TimeUnit.SECONDS));
        runner.stop();
        assertTrue(this.finished.await(5, TimeUnit.SECONDS));
        // Log lines are filtered out so that only the lifecycle order is compared.
        assertEquals(List.of("start", "loop", "stop", "runtime closed"), this.events.stream().filter(e -> !e.startsWith("log")).toList());
    }

    @Test
    void requestStopEndsTheRunAfterTheCurrentLoopAndActionsAreRouted() throws Exception {
        List<TrackerState> tracker = new CopyOnWriteArrayList<>();
        this.run(context -> {
            // A paint action with one row, label "Fish" and value "3". The test expects it to
            // reach the tracker sink as one TrackerState.
            context.submit(BotAction.builder(ActionType.SCRIPT_PAINT, "Stats").attribute("count", 1)
                    .attribute("label.0", "Fish").attribute("value.0", "3").build());
            // The interaction goes to the adapter, which answers "no bridge: INTERACT", and the
            // runner is expected to log the refusal as a warning.
            ActionResult result = context.submit(BotAction.builder(ActionType.INTERACT, "spot").build());
            this.events.add("result " + result.message());
            context.requestStop("enough");
            // With a zero delay the runner would loop again at once, so seeing exactly one "loop"
            // shows that requestStop took effect after this loop returned.
            return ScriptLoopResult.afterMillis(0);
        }, tracker);
        assertTrue(this.finished.await(5, TimeUnit.SECONDS));
        assertEquals(1, tracker.size());
        // toRows()[0][0] is the label of the first row.
        assertEquals("Fish", tracker.get(0).toRows()[0][0]);
        assertTrue(this.events.contains("result no bridge: INTERACT"));
        assertTrue(this.events.contains("log WARN Action rejected: no bridge: INTERACT"));
        assertEquals(1, this.events.stream().filter("loop"::equals).count());
        assertTrue(this.events.containsAll(List.of("stop", "runtime closed")));
    }

    @Test
    void anExceptionFromTheScriptIsLoggedAndEndsTheRun() throws Exception {
        this.run(context -> {
            // The exception escapes onLoop. Its message must be logged as an error, and onStop and
            // the runtime close must still happen.
            throw new IllegalStateException("boom");
        });
        assertTrue(this.finished.await(5, TimeUnit.SECONDS));
        assertTrue(this.events.contains("log ERROR Script failed: boom"));
        assertTrue(this.events.containsAll(List.of("stop", "runtime closed")));
    }

    private ScriptRunner run(Function<ScriptContext, ScriptLoopResult> loop) {
        return this.run(loop, new CopyOnWriteArrayList<>());
    }

    /**
     * Builds and starts the runner and returns it so a test can call stop.
     */
    private ScriptRunner run(Function<ScriptContext, ScriptLoopResult> loop, List<TrackerState> tracker) {
        BotScript script = new BotScript() {
            @Override
            public ScriptManifest manifest() {
                // The only supported server id, "evolve", is the id of RejectingAdapter's profile.
                return new ScriptManifest("test", "Test", "d", "tools", "1.0.0", "1.0.0", Set.of("evolve"));
            }

            @Override
            public Map<String, String> defaultConfig() {
                return Map.of();
            }

            @Override
            public void onStart(ScriptContext context) {
                ScriptRunnerTest.this.events.add("start");
            }

            @Override
            public ScriptLoopResult onLoop(ScriptContext context) {
                ScriptRunnerTest.this.events.add("loop");
                return loop.apply(context);
            }

            @Override
            public void onStop(ScriptContext context) {
                ScriptRunnerTest.this.events.add("stop");
            }
        };
        Logger log = new Logger() {
            @Override
            public void info(String context, String message) {
                ScriptRunnerTest.this.events.add("log INFO " + message);
            }

            @Override
            public void warn(String context, String message) {
                ScriptRunnerTest.this.events.add("log WARN " + message);
            }

            @Override
            public void error(String context, String message, Throwable throwable) {
                ScriptRunnerTest.this.events.add("log ERROR " + message);
            }
        };
        // validate does nothing, so the runtime always passes. close records the event each test
        // expects at the end.
        ScriptRuntime runtime = new ScriptRuntime() {
            @Override
            public void validate() {
            }

            @Override
            public void close() {
                ScriptRunnerTest.this.events.add("runtime closed");
            }
        };
        // Uses an empty config. Tracker states are added to the given list, and the end of the run
        // releases the finished latch.
        ScriptRunner runner = new ScriptRunner(script, new RejectingAdapter(), Map.of(), runtime, log, tracker::add,
                this.finished::countDown);
        runner.start();
        return runner;
    }

    /**
     * An adapter with no game behind it. It has a fixed profile and an empty game state, reports
     * DISCONNECTED, and refuses every action with a message naming its type.
     */
    private static final class RejectingAdapter implements ServerAdapter {
        @Override
        public ServerProfile getProfile() {
            return new ServerProfile("evolve", "Evolve", Optional.empty());
        }

        @Override
        public JComponent getPanel() {
            return new JPanel();
        }

        @Override
        public void launch() {
        }

        @Override
        public void stop() {
        }

        @Override
        public ServerRuntimeState getRuntimeState() {
            return ServerRuntimeState.DISCONNECTED;
        }

        @Override
        public GameState getGameState() {
            return GameState.empty();
        }

        @Override
        public ActionResult perform(BotAction action) {
            return ActionResult.rejected("no bridge: " + action.type());
        }
    }
}
