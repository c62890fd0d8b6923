/*
 * Helpers for the adapter tests that turn Java source into a runnable client.jar, wait on a
 * condition until a deadline, and read the text a Swing panel shows. build compiles with the JDK's
 * compiler into a new temporary class folder and packs every class file into a jar whose manifest
 * names the main class, so the jar can be started with `java -jar`. buildMain writes a one-class
 * source file for a given main body and hands it to build.
 */
package com.raldanor.core.adapter;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builds client jars for the adapter tests and waits on what they do. */
public final class TestClientJars {
    /**
     * A relative path, so it resolves against the working directory of the test JVM.
     */
    public static final Path STAND_IN = Path.of("stubs", "game-client", "StandInGameClient.java");

    private TestClientJars() {
    }

    /** Compiles the source into {@code directory/client.jar} with the given Main-Class. */
    public static Path build(Path directory, Path source, String mainClass) throws IOException {
        Path classes = Files.createTempDirectory("client-classes");
        // Null streams make the compiler use the standard streams. A status of 0 means the compile
        // succeeded, and any other status fails the test with the source's name.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString());
        assertEquals(0, status, "compile " + source);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Main-Class attribute is what lets `java -jar` find the entry point.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        Path jar = directory.resolve("client.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes)) {
            // Directories are skipped. Each entry is named by its path relative to the class
            // folder, with backslashes turned into forward slashes because zip entry names use
            // '/', so "pkg\A.class" becomes "pkg/A.class".
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                // The cast selects the Files.copy(Path, OutputStream) overload. The jar stream
                // stays open, and closeEntry ends just this entry.
                Files.copy(file, (OutputStream) out);
                out.closeEntry();
            }
        }
        return jar;
    }

    /** Writes a one-class client whose main is the given body. */
    public static Path buildMain(Path directory, String mainClass, String body) throws IOException {
        Path source = Files.createTempDirectory("client-source").resolve(mainClass + ".java");
        // The body is pasted into main as it is. main declares throws Exception, so the body may
        // call methods that throw checked exceptions.
        Files.writeString(source, "public class " + mainClass + " { public static void main(String[] args) throws Exception { " + body + " } }");
        return build(directory, source, mainClass);
    }

    public static void await(String what, BooleanSupplier condition) throws Exception {
        // The deadline is 15 seconds in nanoseconds. nanoTime is monotonic, so changes to the wall
        // clock don't affect the wait.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline has passed; until then the condition is checked
            // again every 50 ms.
            assertTrue(System.nanoTime() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The text of the first text area under the component, read on the EDT. */
    public static String text(Component root) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        // invokeAndWait runs the search on the event thread and blocks until it is done, and the
        // result is null if no text area exists.
        String[] text = {""};
        SwingUtilities.invokeAndWait(() -> text[0] = find(root));
        return text[0];
    }

    /**
     * Searches depth-first with children in order, so the first text area found wins.
     */
    private static String find(Component component) {
        if (component instanceof JTextArea area) {
            return area.getText();
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                String text = find(child);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
