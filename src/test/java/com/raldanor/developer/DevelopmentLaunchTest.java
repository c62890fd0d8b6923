/*
 * Exercises DevelopmentLaunch, which opens a script JAR built by ScriptJars against an expected
 * hash. It refuses JARs with bad entries or bad metadata, and hands out a ScriptDefinition only
 * for a DevelopmentGrant whose script fields match. The tests cover a working definition that
 * makes fresh script instances, grants refused on any mismatch or near expiry, the exact refusal
 * message for each bad JAR, and close leaving the definition and its class loader unusable.
 * Refusals arrive as IllegalArgumentException, often with the specific reason in the cause, so the
 * refusal helpers join both messages for comparison.
 */
package com.raldanor.developer;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfig;
import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.scripts.InMemoryScriptLoader;
import com.raldanor.core.scripts.ScriptDefinition;
import com.raldanor.testing.ScriptJars;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The development launch from a locally built JAR to a running script, behind the licence check:
 * each test builds the grant the auth server would have sent.
 */
class DevelopmentLaunchTest {
    /**
     * The outer message when the JAR can't be read. The specific reason follows it after " / ",
     * taken from the cause.
     */
    private static final String NOT_READ = "Could not read the development script JAR / ";

    /** What a script did through its context. */
    private static final class RecordingContext implements ScriptContext {
        final List<String> logs = new ArrayList<>();
        final List<BotAction> actions = new ArrayList<>();
        final ScriptConfig config;
        /**
         * Stays null until the script calls requestStop, so null means the script asked for no
         * stop.
         */
        String stopReason;

        RecordingContext(Map<String, String> values) {
            config = new ScriptConfig(values);
        }

        public ScriptConfig config() { return config; }
        public void log(String message) { logs.add(message); }
        public void requestStop(String reason) { stopReason = reason; }
        /**
         * Reports the server id ScriptJars uses, with no display name and no working directory.
         */
        public ServerProfile server() { return new ServerProfile(ScriptJars.SERVER, null, null); }

        public ActionResult submit(BotAction action) {
            actions.add(action);
            // Accepts every action, so the script's flow goes on unhindered.
            return ActionResult.accepted("done");
        }
    }

    @Test
    void matchingGrantGivesADefinitionThatMakesWorkingScripts() {
        ScriptJars.Jar jar = ScriptJars.build();
        // The grant carries the JAR's own hash, so it matches this launch.
        DevelopmentGrant grant = ScriptJars.grant(jar.sha256());
        try (DevelopmentLaunch launch = ScriptJars.launch(jar)) {
            ScriptDefinition definition = launch.loadDefinition(grant);
            assertEquals(ScriptJars.ID, definition.manifest().id());
            assertEquals(ScriptJars.DEFAULT_CONFIG, definition.defaultConfig());
            assertFalse(definition.isRemote());
            // Loading again with the same grant returns the same definition instance.
            assertSame(definition, launch.loadDefinition(grant));

            // Each create call must give a new instance of the entrypoint class.
            BotScript first = definition.create();
            BotScript second = definition.create();
            assertNotSame(first, second);
            assertEquals(ScriptJars.ENTRYPOINT, first.getClass().getName());

            Map<String, String> config = new HashMap<>(definition.defaultConfig());
            // Overrides the defaults with mode=slow and stop=true. The script is then expected to
            // return a 200 ms delay, write two log lines, submit a paint action and an interaction
            // in that order, and request a stop.
            config.putAll(Map.of("mode", "slow", "stop", "true"));
            RecordingContext context = new RecordingContext(config);
            first.onStart(context);
            assertEquals(200, first.onLoop(context).delayMillis());
            assertEquals(List.of("started", "hello/slow"), context.logs);
            assertEquals(List.of(BotAction.builder(ActionType.SCRIPT_PAINT, "Echo").attribute("count", 1)
                            .attribute("label.0", "Message").attribute("value.0", "hello").build(),
                    BotAction.builder(ActionType.INTERACT, "hello").attribute("mode", "slow").build()),
                    context.actions);
            assertEquals("stop requested", context.stopReason);

            RecordingContext defaults = new RecordingContext(definition.defaultConfig());
            // With the defaults alone, the delay is 20 ms and no stop is requested.
            assertEquals(20, second.onLoop(defaults).delayMillis());
            assertNull(defaults.stopReason);
        }
    }

    @Test
    void grantsForAnotherScriptOrNearTheirExpiryAreRefusedAndTheLaunchStaysUsable() {
        ScriptJars.Jar jar = ScriptJars.build();
        DevelopmentGrant good = ScriptJars.grant(jar.sha256());
        // Ten seconds from now counts as near expiry, as the isExpiring check in the matching test
        // also shows.
        String soon = Instant.now().plusSeconds(10).toString();
        try (DevelopmentLaunch launch = ScriptJars.launch(jar)) {
            // Each grant changes one field of the good grant: the id, the hash (64 zeros), the
            // server, or the expiry.
            for (DevelopmentGrant grant : List.of(
                    new DevelopmentGrant("other-script", good.name(), good.version(), good.entrypoint(),
                            good.sha256(), good.server(), good.expiresAt()),
                    new DevelopmentGrant(good.id(), good.name(), good.version(), good.entrypoint(),
                            "0".repeat(64), good.server(), good.expiresAt()),
                    new DevelopmentGrant(good.id(), good.name(), good.version(), good.entrypoint(),
                            good.sha256(), "otherserver", good.expiresAt()),
                    new DevelopmentGrant(good.id(), good.name(), good.version(), good.entrypoint(),
                            good.sha256(), good.server(), soon))) {
                // Every one of them is refused with the same message.
                assertEquals("Development grant does not match this script JAR",
                        assertThrows(IllegalArgumentException.class, () -> launch.loadDefinition(grant)).getMessage());
            }
            // A null grant is refused too.
            assertThrows(IllegalArgumentException.class, () -> launch.checkGrant(null));
            // After the refusals the good grant still loads, so refusing a grant leaves the launch
            // open.
            assertEquals(ScriptJars.ID, launch.loadDefinition(good).manifest().id());
        }
    }

    /** matches ignores name and expiry; sha256 and server compare case-insensitively. */
    @Test
    void grantMatchComparesTheScriptFieldsOnly() {
        // 64 hex characters, the length of a SHA-256 hex digest.
        DevelopmentGrant grant = ScriptJars.grant("ab".repeat(32));
        // Besides the changes in case, the server is compared after trimming the spaces around it,
        // so " ROATPKZ " still matches.
        assertTrue(grant.matches(new DevelopmentGrant(grant.id(), "Renamed", grant.version(), grant.entrypoint(),
                "AB".repeat(32), " ROATPKZ ", Instant.now().plusSeconds(5).toString())));
        // A different version is enough to break the match.
        assertFalse(grant.matches(new DevelopmentGrant(grant.id(), grant.name(), "1.0.1", grant.entrypoint(),
                grant.sha256(), grant.server(), grant.expiresAt())));
        assertFalse(grant.matches(null));
        // The grant from ScriptJars is not near expiry, while one that ends in 10 seconds is.
        assertFalse(grant.isExpiring());
        assertTrue(new DevelopmentGrant(grant.id(), grant.name(), grant.version(), grant.entrypoint(),
                grant.sha256(), grant.server(), Instant.now().plusSeconds(10).toString()).isExpiring());
    }

    @Test
    void jarsThatDoNotFitTheLaunchAreRefusedEachWithItsReason() {
        ScriptJars.Jar jar = ScriptJars.build();
        // The launch is given the hash of other bytes, so the JAR's real hash differs. That
        // refusal has no cause, so the message stands alone.
        assertEquals("Development script JAR hash does not match the Gradle launch", refusal(() ->
                ScriptJars.launch(jar.path(), ScriptJars.sha256("other".getBytes(StandardCharsets.UTF_8)))));
        // A single class file under the auth package path is enough to refuse the JAR.
        assertEquals(NOT_READ + "Development script JAR contains protected RaldaNor classes",
                refusal(ScriptJars.defaultManifest(), Map.of("com/raldanor/auth/AuthClient.class", new byte[] {1})));
        // A null manifest builds a JAR with no manifest entry.
        assertEquals(NOT_READ + "Development script manifest is missing", refusal(null, Map.of()));

        Map<String, Object> twoServers = ScriptJars.defaultManifest();
        twoServers.put("supported_servers", List.of(ScriptJars.SERVER, "spawnpk"));
        // Listing a second supported server makes the manifest invalid, and this refusal has no
        // cause part.
        assertEquals("Invalid development script manifest", refusal(twoServers, Map.of()));
        Map<String, Object> missingClass = ScriptJars.defaultManifest();
        missingClass.put("entrypoint", "devscripts.Missing");
        assertEquals(NOT_READ + "Development script entrypoint class is missing", refusal(missingClass, Map.of()));
        Map<String, Object> unknownField = ScriptJars.defaultManifest();
        unknownField.put("permissions", List.of("all"));
        // The JSON reader rejects the unknown field. Only the start is compared because the
        // parser's message goes on with more detail.
        assertTrue(refusal(unknownField, Map.of()).startsWith(NOT_READ + "Unrecognized field \"permissions\""));
    }

    /** Names that climb out, are absolute or use backslashes, and repeated names, manifest included. */
    @Test
    void unsafeOrRepeatedEntriesAreRefused() {
        // Besides names that climb out, an absolute name and a backslash name, the last two names
        // repeat entries the built JAR already holds: the entrypoint class and the manifest entry.
        for (String name : List.of("../evil.txt", "lib/../../evil.txt", "/etc/evil.txt", "lib\\evil.txt",
                "devscripts/EchoScript.class", ScriptJars.MANIFEST_ENTRY)) {
            Map<String, byte[]> extra = new LinkedHashMap<>();
            extra.put(name, "{}".getBytes(StandardCharsets.UTF_8));
            assertEquals(NOT_READ + "Development script JAR contains an unsafe entry",
                    refusal(ScriptJars.defaultManifest(), extra), name);
        }
    }

    @Test
    void runtimeMetadataThatDiffersFromTheJarManifestIsRefusedAndClosesTheLaunch() {
        Map<String, Object> manifest = ScriptJars.defaultManifest();
        // Only the manifest's description changes, while the script class compiled from
        // DEFAULT_SOURCE keeps reporting its own metadata, so the two disagree at load time.
        manifest.put("description", "Something else");
        ScriptJars.Jar jar = ScriptJars.build(ScriptJars.DEFAULT_SOURCE, manifest, Map.of());
        // Opening the JAR succeeds; the mismatch only shows when a definition is loaded.
        DevelopmentLaunch launch = ScriptJars.launch(jar);
        assertEquals("Development script could not be loaded / "
                        + "Runtime script metadata differs from META-INF/raldanor-script.json",
                refusal(() -> launch.loadDefinition(ScriptJars.grant(jar.sha256()))));
        // After that failure the launch is closed, so checkGrant now throws IllegalStateException
        // rather than IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> launch.checkGrant(ScriptJars.grant(jar.sha256())));
    }

    @Test
    void closeLeavesNothingLoadable() {
        ScriptJars.Jar jar = ScriptJars.build();
        DevelopmentLaunch launch = ScriptJars.launch(jar);
        ScriptDefinition definition = launch.loadDefinition(ScriptJars.grant(jar.sha256()));
        // The script class comes from an InMemoryScriptLoader, which is kept so it can be checked
        // after close.
        InMemoryScriptLoader loader = (InMemoryScriptLoader) definition.create().getClass().getClassLoader();
        launch.close();
        assertEquals("Development launch is closed",
                assertThrows(IllegalStateException.class, definition::create).getMessage());
        // After close the loader no longer finds the entrypoint class, and validate fails.
        assertThrows(ClassNotFoundException.class, () -> loader.instantiate(ScriptJars.ENTRYPOINT));
        assertThrows(IllegalStateException.class, loader::validate);
        assertThrows(IllegalStateException.class, () -> launch.loadDefinition(ScriptJars.grant(jar.sha256())));
        // Closing a second time must not throw.
        launch.close();
    }

    /**
     * Builds a JAR from the given manifest and extra entries and returns the refusal message from
     * opening it.
     */
    private static String refusal(Map<String, Object> manifest, Map<String, byte[]> extra) {
        ScriptJars.Jar jar = ScriptJars.build(ScriptJars.DEFAULT_SOURCE, manifest, extra);
        return refusal(() -> ScriptJars.launch(jar));
    }

    /** The messages of the IllegalArgumentException and its cause, joined by " / ". */
    private static String refusal(Runnable action) {
        Throwable thrown = assertThrows(IllegalArgumentException.class, action::run);
        // For example, a missing manifest gives "Could not read the development script JAR /
        // Development script manifest is missing".
        return thrown.getMessage() + (thrown.getCause() == null ? "" : " / " + thrown.getCause().getMessage());
    }
}
