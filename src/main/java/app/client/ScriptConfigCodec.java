/*
 * Converts between a flat string settings map and a ScriptConfiguration using a shared Jackson
 * ObjectMapper. parseSettings takes the JSON definition out of one reserved entry, whose key is
 * text1(). It parses that JSON and returns the remaining entries with the configuration as
 * LoadedSettings. toJson performs the reverse serialization. Fixed texts come from call sites
 * linked once through StringBootstrap.bootstrap and cached in ScriptCallSiteCache, which also
 * keeps any linking failure.
 */
package app.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ScriptConfigCodec {
    /**
     * Set during class initialization, so a linking failure in text0 surfaces the first time this
     * class is initialized.
     */
    public static final String labelText = text0();

    /**
     * A single mapper is shared by every call; Jackson's ObjectMapper can be shared across threads
     * once it is configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private ScriptConfigCodec() {
    }

    public static LoadedSettings parseSettings(Map<String, String> source) {
        // Copying leaves the caller's map untouched, and a null source becomes an empty map.
        var values = new LinkedHashMap<String, String>();
        if (source != null) {
            values.putAll(source);
        }
        // The definition entry is removed, so it never appears in defaultConfig.
        var definitionJson = values.remove(text1());
        // A missing or blank definition gives an empty configuration instead of an error.
        if (definitionJson == null || definitionJson.isBlank()) {
            return new LoadedSettings(values, ScriptConfiguration.empty());
        }
        try {
            // Example: {a=1, [definition key]=JSON} gives defaultConfig {a=1} and the parsed JSON.
            return new LoadedSettings(values, mapper.readValue(definitionJson, ScriptConfiguration.class));
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // Both malformed JSON and argument errors raised while reading are reported as
            // IllegalArgumentException, with text2() as the message and the original exception as
            // the cause.
            throw new IllegalArgumentException(text2(), e);
        }
    }

    public static String toJson(ScriptConfiguration configuration) {
        try {
            // Null is serialized as the empty configuration, so the result is never derived from
            // null.
            return mapper.writeValueAsString(configuration == null ? ScriptConfiguration.empty() : configuration);
        } catch (JsonProcessingException e) {
            // Serialization failures are reported as IllegalArgumentException, with text3() as the
            // message.
            throw new IllegalArgumentException(text3(), e);
        }
    }

    public record LoadedSettings(Map<String, String> defaultConfig, ScriptConfiguration configuration) {
        public LoadedSettings {
            // Map.copyOf makes an unmodifiable copy with no defined iteration order. It throws
            // NullPointerException for a null map, key or value, so a source entry with a null
            // value makes parseSettings fail here.
            defaultConfig = Map.copyOf(defaultConfig);
            // A null configuration is replaced, so the accessor never returns null.
            configuration = configuration == null ? ScriptConfiguration.empty() : configuration;
        }
    }

    /**
     * The cells run 0 for this text, 1 for the bootstrap handle, and 2 to 4 for text1 to text3,
     * which gives the array its 5 entries. The first call links a call site returning String, or
     * caches the LinkageError for every later call.
     */
    private static String text0() {
        ScriptCallSiteCache linked = ScriptCallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = ScriptCallSiteCache.keep(0,
                        ScriptCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 2134936697), null);
            } catch (LinkageError error) {
                linked = ScriptCallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw ScriptCallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of StringBootstrap.bootstrap, or the failure from looking it up. A
     * cached failure is rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        ScriptCallSiteCache linked = ScriptCallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = ScriptCallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ScriptCallSiteCache.keep(1, null, ScriptCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = ScriptCallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters match the arguments that linkage passes: lookup, name and type, then the
        // empty string and the int.
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                int.class
        );
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Uses cell 2 and supplies the key of the entry holding the JSON definition, which
     * parseSettings removes.
     */
    private static String text1() {
        ScriptCallSiteCache linked = ScriptCallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = ScriptCallSiteCache.keep(2,
                        ScriptCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 997690303), null);
            } catch (LinkageError error) {
                linked = ScriptCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw ScriptCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and supplies the message for parse failures.
     */
    private static String text2() {
        ScriptCallSiteCache linked = ScriptCallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = ScriptCallSiteCache.keep(3,
                        ScriptCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", -298581690), null);
            } catch (LinkageError error) {
                linked = ScriptCallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw ScriptCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and supplies the message for serialization failures.
     */
    private static String text3() {
        ScriptCallSiteCache linked = ScriptCallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = ScriptCallSiteCache.keep(4,
                        ScriptCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 2107512189), null);
            } catch (LinkageError error) {
                linked = ScriptCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw ScriptCallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or its LinkageError, in a static array shared by every caller in
     * this class.
     */
    private static final class ScriptCallSiteCache {
        private static final AtomicReferenceArray<ScriptCallSiteCache> cells = new AtomicReferenceArray<>(5);
        private final Object value;
        private final LinkageError error;

        private ScriptCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static ScriptCallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first stored entry for a cell survives, so racing threads all get the same
            // entry, whether a success or a failure.
            cells.compareAndSet(cell, null, new ScriptCallSiteCache(value, error));
            return cells.get(cell);
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error subtype, IncompatibleClassChangeError is the fallback, and the cause is
            // chained.
            if (exception.getCause() instanceof LinkageError linkageError) {
                return linkageError;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        private Object get() {
            // A failed link throws the same cached error on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object linkage(
                MethodHandle bootstrap,
                MethodHandles.Lookup lookup,
                String name,
                MethodType type,
                Object... extra
        ) {
            try {
                // The lookup, name and type come first, followed by the extra bootstrap arguments,
                // so two extras give five arguments.
                Object[] args = new Object[extra.length + 3];
                args[0] = lookup;
                args[1] = name;
                args[2] = type;
                System.arraycopy(extra, 0, args, 3, extra.length);
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                // The type check ensures that invokeExact in the text methods matches.
                if (!callSite.getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through as they are, and other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The RuntimeException return type lets callers write "throw pass(x)". Checked
            // throwables escape without being declared.
            throw (T) thrown;
        }
    }
}
