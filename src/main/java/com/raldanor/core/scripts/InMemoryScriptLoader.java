/*
 * Reads every .class entry of the JAR bytes into a map keyed by binary class name; instantiate
 * goes through loadClass, which asks the parent first and falls back to findClass to define the
 * class from the stored bytes. close sets the closed flag and empties the map, after which
 * loadClass and validate both throw.
 */
package com.raldanor.core.scripts;

import app.client.ScriptRuntime;
import com.raldanor.api.BotScript;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Class loader over a script JAR held in memory. It keeps its own copy of the class bytes, so the
 * caller may wipe its array; after close nothing more can be loaded from it.
 */
public final class InMemoryScriptLoader extends ClassLoader implements ScriptRuntime {
    /**
     * Synchronized on the map itself because findClass and close may run on different threads.
     */
    private final Map<String, byte[]> classes = new HashMap<>();
    /**
     * Volatile so a close on one thread is seen by a thread loading classes.
     */
    private volatile boolean closed;

    public InMemoryScriptLoader(byte[] jar) throws IOException {
        // With this class's loader as parent, BotScript resolves to the dashboard's own copy, so
        // the isAssignableFrom check below can succeed.
        super("raldanor-script", InMemoryScriptLoader.class.getClassLoader());
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (!entry.isDirectory() && name.endsWith(".class")) {
                    // Drops the six-character ".class" suffix: "a/b/C.class" becomes "a.b.C";
                    // readAllBytes reads only the current entry.
                    classes.put(name.substring(0, name.length() - 6).replace('/', '.'), in.readAllBytes());
                }
            }
        }
    }

    /**
     * Makes a new instance of a class of this JAR that implements BotScript.
     */
    public BotScript instantiate(String className) throws ReflectiveOperationException {
        Class<?> type = loadClass(className);
        if (!BotScript.class.isAssignableFrom(type)) {
            throw new InstantiationException(className + " does not implement BotScript");
        }
        // Needs a no-argument constructor, else getDeclaredConstructor throws
        // NoSuchMethodException.
        return (BotScript) type.getDeclaredConstructor().newInstance();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Checked before delegating, so after close even names the parent could supply are
        // refused.
        if (closed) {
            throw new ClassNotFoundException("Script loader is closed: " + name);
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        synchronized (classes) {
            bytes = classes.get(name);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    public void validate() {
        if (closed) {
            throw new IllegalStateException("Script loader is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
        synchronized (classes) {
            classes.clear();
        }
    }
}
