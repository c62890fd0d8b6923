/*
 * Runs a script download on a worker thread and applies the result on the event thread in done().
 * doInBackground asks the owner's downloader for the definition, keyed by the requested session's
 * profile id. done then compares the owner's current active session with the one captured at
 * construction: if they differ, the fresh runtime is closed and nothing is applied, so a late
 * download cannot replace a newer selection. Failures are shown in an error dialog, and
 * owner.endBusy runs on every exit path of done. Dialog texts come from call sites linked on first
 * use and cached per slot in the nested Linkage table.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/// Downloads a script definition in the background and hands it to the dialog if the requested
/// session is still the active one; otherwise the downloaded runtime is closed.
final class ProfileDownloadWorker extends SwingWorker<DownloadResult, Void> {
    /**
     * Supplies the downloader, client, active session and parent component, and receives the
     * applied profile and the end of the busy state.
     */
    final ProfileDialog owner;

    final ScriptEntry definition;

    /**
     * Captured when the worker is created and compared by identity in done to detect that the user
     * switched sessions meanwhile.
     */
    final BotSession requestedSession;

    /**
     * Passed unchanged to applyProfile together with the downloaded script and runtime.
     */
    final Map<String, String> values;

    ProfileDownloadWorker(final ProfileDialog owner, final ScriptEntry definition, final BotSession requestedSession, final Map<String, String> values) {
        this.owner = owner;
        this.definition = definition;
        this.requestedSession = requestedSession;
        this.values = values;
    }

    @Override
    protected DownloadResult doInBackground() throws RegistryException {
        // Runs off the event thread; a RegistryException thrown here reaches done wrapped in an
        // ExecutionException.
        return owner.downloader.download(owner.client, definition, requestedSession.profile().id());
    }

    @Override
    protected void done() {
        try {
            // done runs after the task finished, so get returns at once or rethrows the background
            // failure wrapped.
            final DownloadResult result = get();
            // Identity check, so even a new session object for the same profile counts as a change
            // and discards this result.
            if (owner.activeSession != requestedSession) {
                // The runtime is closed only on this path; otherwise it is handed to applyProfile
                // instead.
                result.runtime().close();
                return;
            }

            owner.applyProfile(result.script(), requestedSession, values, result.runtime());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for callers; no dialog is shown in this case.
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            // The wrapped cause can be null, in which case the fallback text stands in for its
            // message.
            final var cause = exception.getCause();
            JOptionPane.showMessageDialog(
                    owner.parentComponent,
                    cause == null ? fallbackMessage() : cause.getMessage(),
                    errorTitle(),
                    JOptionPane.ERROR_MESSAGE
            );
        } finally {
            // Runs after success, discard and failure alike, so the busy state always ends.
            owner.endBusy();
        }
    }

    /**
     * On the first call links a call site into cell 0 and afterwards reuses it, then invokes its
     * target to produce the text.
     */
    private static String fallbackMessage() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site() calls the bootstrap with a lookup, a name, the ()String type, an empty
                // string and an int, and rejects a result whose target type differs.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", 1764157724), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same error instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact ()String type, which site already verified against
            // textType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw unchanged, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method once into cell 1; both text methods share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError before
                // being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType, String, int) returning CallSite, matching the arguments
     * that the text methods pass to site().
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType textType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as fallbackMessage but cached in cell 2.
     */
    private static String errorTitle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", 426818279), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error that linking raised, so each slot is resolved once
     * and its outcome replayed.
     */
    private static final class Linkage {
        /**
         * One slot per cached link: 0 fallback text, 1 bootstrap handle, 2 error title.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer's entry is published; a thread that loses the race returns the
         * winner's entry, so all callers see one outcome per cell.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error when linking failed; otherwise returns the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final var value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the requested MethodType, so the target must be exactly ()String
                // for invokeExact to work.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned
         * directly, otherwise, for example, NoSuchMethodException becomes NoSuchMethodError with
         * the same message and the exception itself as cause.
         */
        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked or not, be thrown without being
         * declared; the RuntimeException return type lets callers write throw for flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
