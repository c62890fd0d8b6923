package com.raldanor.testing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.developer.DevelopmentGrant;
import com.raldanor.developer.DevelopmentLaunch;

import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Builds development script JARs for tests: compiles a BotScript source against the test class
 * path, jars it with META-INF/raldanor-script.json and writes it to a temp dir (removed when the JVM exits).
 */
public final class ScriptJars {
    public static final String ID = "echo-script";
    public static final String NAME = "Echo Script";
    public static final String VERSION = "1.0.0";
    public static final String ENTRYPOINT = "devscripts.EchoScript";
    public static final String SERVER = "roatpkz";
    public static final String MANIFEST_ENTRY = "META-INF/raldanor-script.json";
    /** A development ticket of 48 chars (a launch needs 43 to 128). */
    public static final String TICKET = "dev-ticket-0123456789abcdefghijklmnopqrstuvwxyzAB";
    /** Default config of DEFAULT_SOURCE: a text, a choice and a boolean ("stop" ends the run). */
    public static final Map<String, String> DEFAULT_CONFIG =
            Map.of("message", "hello", "mode", "fast", "stop", "false");

    /**
     * EchoScript: each loop logs "message/mode", submits a tracker row with the message and
     * INTERACT on the message with the mode attribute, and calls requestStop("stop requested")
     * when "stop" is true; onStop logs "stopped".
     */
    public static final String DEFAULT_SOURCE = """
            package devscripts;
            import com.raldanor.api.*;
            import com.raldanor.core.*;
            import java.util.*;
            public class EchoScript implements BotScript {
                public ScriptManifest manifest() {
                    return new ScriptManifest("echo-script", "Echo Script", "Echoes its settings",
                            "tools", "1.0.0", "1.0.0", Set.of("roatpkz"));
                }
                public Map<String, String> defaultConfig() {
                    return Map.of("message", "hello", "mode", "fast", "stop", "false");
                }
                public void onStart(ScriptContext context) { context.log("started"); }
                public ScriptLoopResult onLoop(ScriptContext context) {
                    ScriptConfig config = context.config();
                    String message = config.get("message", "");
                    String mode = config.get("mode", "fast");
                    context.log(message + "/" + mode);
                    context.submit(BotAction.builder(ActionType.SCRIPT_PAINT, "Echo").attribute("count", 1)
                            .attribute("label.0", "Message").attribute("value.0", message).build());
                    context.submit(BotAction.builder(ActionType.INTERACT, message)
                            .attribute("mode", mode).build());
                    if (config.getBoolean("stop", false)) {
                        context.requestStop("stop requested");
                    }
                    return ScriptLoopResult.afterMillis("slow".equals(mode) ? 200 : 20);
                }
                public void onStop(ScriptContext context) { context.log("stopped"); }
            }
            """;

    private static final ObjectMapper JSON = new ObjectMapper();

    private ScriptJars() {
    }

    /** A built JAR: where it is and the SHA-256 hex of its bytes. */
    public record Jar(Path path, String sha256) {
    }

    /** The manifest JSON matching DEFAULT_SOURCE, as a mutable map to vary. */
    public static Map<String, Object> defaultManifest() {
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("schema", 1);
        manifest.put("id", ID);
        manifest.put("name", NAME);
        manifest.put("description", "Echoes its settings");
        manifest.put("category", "tools");
        manifest.put("status", "enabled");
        manifest.put("version", VERSION);
        manifest.put("minimum_client_version", "1.0.0");
        manifest.put("entrypoint", ENTRYPOINT);
        manifest.put("supported_servers", List.of(SERVER));
        manifest.put("default_config", new LinkedHashMap<>(DEFAULT_CONFIG));
        return manifest;
    }

    /** DEFAULT_SOURCE with defaultManifest(). */
    public static Jar build() {
        return build(DEFAULT_SOURCE, defaultManifest(), Map.of());
    }

    /**
     * Compiles source (its class named by the package and class declarations), jars the classes
     * with manifest as META-INF/raldanor-script.json (null leaves it out) and then extraEntries
     * (name to bytes, written as given, so an entry may repeat a name of the JAR).
     */
    public static Jar build(String source, Map<String, Object> manifest, Map<String, byte[]> extraEntries) {
        try {
            Path dir = Files.createTempDirectory("raldanor-script");
            Path classes = Files.createDirectory(dir.resolve("classes"));
            compile(source, classes);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Written name to real name; a zip writer refuses repeated names, so those are patched in after.
            Map<String, String> renames = new LinkedHashMap<>();
            try (JarOutputStream jar = new JarOutputStream(bytes);
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    if (Files.isRegularFile(file)) {
                        put(jar, classes.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file), renames);
                    }
                    Files.delete(file);
                }
                if (manifest != null) {
                    put(jar, MANIFEST_ENTRY, JSON.writeValueAsBytes(manifest), renames);
                }
                for (Map.Entry<String, byte[]> extra : extraEntries.entrySet()) {
                    put(jar, extra.getKey(), extra.getValue(), renames);
                }
            }
            byte[] data = bytes.toByteArray();
            renames.forEach((stand, name) -> replace(data, stand.getBytes(StandardCharsets.UTF_8),
                    name.getBytes(StandardCharsets.UTF_8)));
            Path path = dir.resolve("script.jar");
            Files.write(path, data);
            dir.toFile().deleteOnExit();
            path.toFile().deleteOnExit();
            return new Jar(path, sha256(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The grant that matches a JAR of defaultManifest(), expiring an hour from now. */
    public static DevelopmentGrant grant(String sha256) {
        return new DevelopmentGrant(ID, NAME, VERSION, ENTRYPOINT, sha256, SERVER,
                Instant.now().plusSeconds(3600).toString());
    }

    /** A launch of the JAR with TICKET, made as fromEnvironment would but without env. */
    public static DevelopmentLaunch launch(Jar jar) {
        return launch(jar.path(), jar.sha256());
    }

    /** Calls the private DevelopmentLaunch.create(TICKET, path, expectedHash); its exceptions pass as thrown. */
    public static DevelopmentLaunch launch(Path path, String expectedHash) {
        try {
            Method create = DevelopmentLaunch.class.getDeclaredMethod("create", String.class, Path.class, String.class);
            create.setAccessible(true);
            return (DevelopmentLaunch) create.invoke(null, TICKET, path, expectedHash);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void compile(String source, Path out) {
        String pkg = source.replaceAll("(?s)^\\s*package\\s+([\\w.]+)\\s*;.*", "$1");
        String type = source.replaceAll("(?s).*?\\bclass\\s+(\\w+).*", "$1");
        URI uri = URI.create("string:///" + pkg.replace('.', '/') + "/" + type + ".java");
        SimpleJavaFileObject file = new SimpleJavaFileObject(uri, javax.tools.JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StringBuilder errors = new StringBuilder();
        boolean ok = compiler.getTask(null, null, d -> errors.append(d).append('\n'),
                List.of("-classpath", System.getProperty("java.class.path"), "-d", out.toString()),
                null, List.of(file)).call();
        if (!ok) {
            throw new IllegalStateException("Script source did not compile:\n" + errors);
        }
    }

    private static void put(JarOutputStream jar, String name, byte[] data, Map<String, String> renames)
            throws IOException {
        String written = name;
        if (renames.containsKey(name)) {
            // A repeated name: same length, the last char swapped for a control char, patched later.
            written = name.substring(0, name.length() - 1) + (char) (1 + renames.size() % 31);
        }
        renames.put(written, name);
        jar.putNextEntry(new ZipEntry(written));
        jar.write(data);
        jar.closeEntry();
    }

    private static void replace(byte[] data, byte[] from, byte[] to) {
        if (Arrays.equals(from, to)) {
            return;
        }
        for (int i = 0; i + from.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + from.length, from, 0, from.length)) {
                System.arraycopy(to, 0, data, i, to.length);
            }
        }
    }
}
