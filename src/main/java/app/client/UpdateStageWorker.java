/*
 * Runs the updater's check-and-stage step on a worker thread and reacts on the event thread in
 * done(). A RESTART_REQUIRED stage prepares the restart and then posts a window-closing event to
 * the owner; any other stage sets a status text and shows a status message. Interruption and
 * failures go to owner.showError, and the busy flag is cleared and the busy display reset on every
 * exit path. All texts come from call sites linked once per slot in the nested Linkage table.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.awt.event.WindowEvent;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.SwingWorker;

/// Checks for and stages an update in the background; closes the window when a restart is required.
final class UpdateStageWorker extends SwingWorker<Updater.Stage, Void> {
    /**
     * Supplies the updater and receives status, error, busy and restart calls.
     */
    final ProfileDialog owner;

    UpdateStageWorker(final ProfileDialog owner) {
        this.owner = owner;
    }

    @Override
    protected Updater.Stage doInBackground() throws BotException {
        // The callback passed to checkAndStage ignores its argument, so nothing is reported while
        // staging runs.
        return owner.updater.checkAndStage(developmentBlock -> {
        });
    }

    @Override
    protected void done() {
        try {
            // Returns immediately since done follows completion, or rethrows a background failure
            // wrapped in an ExecutionException.
            final var stage = get();
            if (stage == Updater.Stage.RESTART_REQUIRED) {
                // prepareRestart runs before the closing event so it happens ahead of whatever
                // that event triggers.
                owner.prepareRestart();
                // Dispatching WINDOW_CLOSING goes through the owner's normal closing handling
                // rather than disposing it directly.
                owner.dispatchEvent(new WindowEvent(owner, WindowEvent.WINDOW_CLOSING));
                return;
            }

            // The status field is set before showStatus runs with the separate message.
            owner.statusText = stagedStatusText();
            owner.showStatus(stagedMessage());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before reporting the interruption.
            Thread.currentThread().interrupt();
            owner.showError(interruptedText());
        } catch (ExecutionException exception) {
            final var cause = exception.getCause();
            // A failure with no cause falls back to a fixed text instead of a null message.
            owner.showError(cause == null ? fallbackMessage() : cause.getMessage());
        } finally {
            // Both the field and setBusy are reset, also after the restart path returns early.
            owner.busy = false;
            owner.setBusy(false);
        }
    }

    /**
     * Links a call site into cell 0 on first use, then invokes its target for the status text.
     */
    private static String stagedStatusText() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site() accepts only a CallSite whose target type is exactly ()String, which the
                // invokeExact below depends on.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", 951310477), null);
            } catch (LinkageError error) {
                // Keeps the error so later calls fail the same way without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method once into cell 1, shared by all four text methods.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are mapped to the matching LinkageError before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType, String, int) returning CallSite, matching what the text
     * methods pass to site().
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
     * Same pattern, cell 2, for the message shown with showStatus.
     */
    private static String stagedMessage() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", -1045211331), null);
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
     * Same pattern, cell 3, for the interruption text.
     */
    private static String interruptedText() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", 242164798), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 4, for a failure with no cause.
     */
    private static String fallbackMessage() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", textType(), "", -1353173365), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Per-slot record of either a linked value or the error linking raised, so each slot is
     * resolved once.
     */
    private static final class Linkage {
        /**
         * Five slots: 0 status text, 1 bootstrap handle, 2 staged message, 3 interruption text, 4
         * fallback text.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into a null cell wins; every caller returns the stored
         * entry, so racing threads share one outcome.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error for a failed link, otherwise yields the value.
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

                // arguments[2] is the requested MethodType; a target of any other type is rejected
                // here rather than failing at invokeExact.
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
         * Returns a LinkageError cause directly; otherwise, for example, NoSuchFieldException
         * becomes NoSuchFieldError with the same message, and kinds not listed become
         * IncompatibleClassChangeError.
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
         * Rethrows any throwable through an unchecked generic cast, so checked exceptions escape
         * without a throws clause; callers write throw pass(...) to satisfy flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
