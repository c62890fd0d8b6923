/*
 * Builds the sorted, unmodifiable list of script entries that ship with the client. The default
 * script is included only when JarIntegrityCheck.findJarPath reports empty and a JVM system
 * property is set to true; the property's name comes from a string linked through
 * StringBootstrap.bootstrap. Linked values and failures are cached in a two-slot array, with slot
 * 0 holding that name and slot 1 holding the bootstrap handle.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class BuiltInLoader {

    public List<ScriptEntry> loadBuiltIns() {
        List<ScriptEntry> builtIns = new ArrayList<>();
        // The && short-circuits, so the property name is linked only when the jar-path check is
        // empty. Boolean.getBoolean is true only when the property equals "true" ignoring case,
        // and an unset property gives false.
        if (JarIntegrityCheck.findJarPath().isEmpty() && Boolean.getBoolean(bootstrapString())) {
            addBuiltIn(builtIns, DefaultBotScript::new);
        }
        // Sorting by manifest name makes the result independent of the order of addBuiltIn calls.
        builtIns.sort(java.util.Comparator.comparing(entry -> entry.manifest().name()));
        // List.copyOf gives an unmodifiable list, so callers cannot add or remove entries.
        return List.copyOf(builtIns);
    }

    /**
     * Creates one instance only to read its manifest, default config and configuration; the entry
     * keeps the factory so fresh instances can be made from it later.
     */
    private static void addBuiltIn(List<ScriptEntry> target, java.util.function.Supplier<com.raldanor.api.BotScript> factory) {
        com.raldanor.api.BotScript instance = factory.get();
        target.add(new ScriptEntry(
                instance.resolvedManifest(),
                instance.resolvedDefaultConfig(),
                instance.resolvedConfiguration(),
                factory
        ));
    }

    private static String bootstrapString() {
        BootstrapCell cell = BootstrapCell.cells.get(0);
        if (cell == null) {
            try {
                // If linking fails, every later loadBuiltIns call that reaches this point rethrows
                // the stored error instead of linking again.
                cell = BootstrapCell.keepCell(0, BootstrapCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1030388568), null);
            } catch (LinkageError error) {
                cell = BootstrapCell.keepCell(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw BootstrapCell.rethrow(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        BootstrapCell cell = BootstrapCell.cells.get(1);
        if (cell == null) {
            try {
                // findStatic needs exactly (Lookup, String, MethodType, String, int) returning
                // CallSite; a mismatch throws NoSuchMethodException, which is stored as a
                // NoSuchMethodError.
                cell = BootstrapCell.keepCell(1, MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                cell = BootstrapCell.keepCell(1, null, BootstrapCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = BootstrapCell.keepCell(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class BootstrapCell {
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Because compareAndSet expects null, the first stored cell stays for good and later
         * values or errors for that slot are ignored.
         */
        static BootstrapCell keepCell(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new BootstrapCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A bootstrap whose call site target is, say, (int)String instead of ()String is
                // rejected here and reported as a BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * For instance, an IllegalAccessException without a cause becomes an IllegalAccessError
         * carrying that exception as its cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * T is inferred as RuntimeException at the call site, which lets a checked exception pass
         * the compiler unchecked.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}
