/*
 * Keeps one user name and password per class loader and answers JDK authentication requests
 * through a single default Authenticator. It installs that authenticator on the first registration
 * and restores the earlier default when the last registration is removed, but only if its own is
 * still installed. register, unregister and the lookup done for the installed authenticator all
 * run under the class lock and share the map and the two authenticator fields. Replaced or removed
 * passwords are zeroed in place. Null-check messages come from call sites linked lazily through
 * StringBootstrap.bootstrap and cached, failures included, in a small array of slots.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Credentials registered per class loader and served through a shared default {@link Authenticator}.
 */
public final class CredentialRegistry {
    /**
     * Keyed by loader identity rather than equals, so each loader object holds at most one
     * credential; every method that reads or writes it holds the class lock.
     */
    private final static Map<ClassLoader, Credential> credentials = new IdentityHashMap<>();

    /**
     * Default authenticator seen when the registry installed its own, possibly null; put back on
     * the last removal.
     */
    private static Authenticator originalAuthenticator;
    /**
     * Set on the first registration and cleared only when the map empties, so it marks that
     * installation has happened and must not be repeated.
     */
    private static RegistryAuthenticator installedAuthenticator;

    private CredentialRegistry() {
    }

    /**
     * Registers a password for an endpoint in one class-loader namespace.
     * A missing or blank user name removes the registration instead.
     */
    public synchronized static void register(ClassLoader classLoader, String host, int port, String userName, char[] password) {
        // The message argument is built before the check, so the message lookup runs on every
        // call; a null loader throws before any state changes.
        Objects.requireNonNull(classLoader, loaderMessage());

        // A name of only spaces drops the entry, clearing its stored password exactly as
        // unregister does.
        if (userName == null || userName.isBlank()) {
            unregister(classLoader);
            return;
        }

        // The constructor copies the password and trims the host, so the caller may wipe its own
        // array afterward; a null host throws here, before the map is touched.
        Credential credential = new Credential(host, port, userName, password);
        Credential previous = credentials.put(classLoader, credential);

        // Zeroes the replaced entry's copy so an old password does not linger after a loader
        // registers again.
        if (previous != null) {
            previous.clearPassword();
        }

        // Later registrations reuse the one installed authenticator; the earlier default is saved
        // so it can be restored.
        if (installedAuthenticator == null) {
            originalAuthenticator = Authenticator.getDefault();
            installedAuthenticator = new RegistryAuthenticator();
            Authenticator.setDefault(installedAuthenticator);
        }
    }

    /**
     * Removes the credentials registered for a class loader.
     */
    public synchronized static void unregister(ClassLoader classLoader) {
        // Removing an unknown loader does nothing: remove returns null and nothing is cleared.
        Credential credential = credentials.remove(classLoader);

        if (credential != null) {
            credential.clearPassword();
        }

        // Only the removal that empties the map uninstalls, and only if the registry installed an
        // authenticator.
        if (credentials.isEmpty() && installedAuthenticator != null) {
            // If other code has since set a different default, that one stays in place rather than
            // being overwritten with the saved one.
            if (Authenticator.getDefault() == installedAuthenticator) {
                Authenticator.setDefault(originalAuthenticator);
            }

            // Cleared in both cases so the next register saves the then-current default afresh.
            installedAuthenticator = null;
            originalAuthenticator = null;
        }
    }

    /**
     * Prefers a registration along the caller's loader chain; otherwise answers only
     * when every matching registration carries the same credentials.
     */
    private synchronized static PasswordAuthentication findCredential(
            ClassLoader classLoader,
            String host,
            InetAddress address,
            int port) {
        // Walks from child to parent, e.g. an application loader then its parent, until a null
        // parent ends the walk; the nearest matching entry wins even if other loaders also match.
        // A null context loader skips this loop.
        for (ClassLoader loader = classLoader; loader != null; loader = loader.getParent()) {
            Credential credential = credentials.get(loader);

            if (credential != null && credential.matches(host, address, port)) {
                return credential.toPasswordAuthentication();
            }
        }

        // Fallback across all loaders: one matching entry, or several with identical user and
        // password, yields that credential; two matches that differ, such as user a and user b for
        // the same host and port, yield null instead of a guess.
        Credential match = null;

        for (Credential credential : credentials.values()) {
            if (!credential.matches(host, address, port)) {
                continue;
            }

            if (match == null) {
                match = credential;
            } else if (!match.sameCredentialAs(credential)) {
                return null;
            }
        }

        // Null tells the JDK that no credentials are available.
        return match == null ? null : match.toPasswordAuthentication();
    }

    /**
     * Runs on the thread making the connection, so that thread's context class loader decides
     * which registration is preferred.
     */
    private static final class RegistryAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return findCredential(
                    Thread.currentThread().getContextClassLoader(),
                    getRequestingHost(),
                    getRequestingSite(),
                    getRequestingPort());
        }
    }

    /**
     * Immutable apart from the password array, which clearPassword overwrites in place.
     */
    private static final class Credential {
        private final String host;
        private final int port;
        private final String userName;
        private final char[] password;

        private Credential(String host, int port, String userName, char[] password) {
            this.host = Objects.requireNonNull(host, hostMessage()).trim();
            this.port = port;
            this.userName = Objects.requireNonNull(userName, userNameMessage());
            // A null password becomes an empty array so that clearing and comparing need no null
            // checks; the clone keeps the caller's array separate.
            this.password = password == null ? new char[0] : password.clone();
        }

        private boolean matches(String host, InetAddress address, int port) {
            if (port != this.port) {
                return false;
            }

            if (host != null && this.host.equalsIgnoreCase(host)) {
                return true;
            }

            return address != null
                    && (this.host.equalsIgnoreCase(address.getHostAddress())
                    || this.host.equalsIgnoreCase(address.getHostName()));
        }

        /**
         * Compares array contents, not identity, so two loaders that registered the same password
         * separately count as one credential.
         */
        private boolean sameCredentialAs(Credential credential) {
            return userName.equals(credential.userName)
                    && Arrays.equals(password, credential.password);
        }

        /**
         * PasswordAuthentication copies the array, so clearing this credential later does not
         * alter an authentication already handed out.
         */
        private PasswordAuthentication toPasswordAuthentication() {
            return new PasswordAuthentication(userName, password);
        }

        private void clearPassword() {
            Arrays.fill(password, '\0');
        }

        /**
         * Links a call site once through the bootstrap handle into slot 2, then invokes its target
         * on each call to get the string. A link failure is stored in the slot too, so later calls
         * rethrow that error instead of retrying.
         */
        private static String hostMessage() {
            CallSiteLinker linker = CallSiteLinker.cells.get(2);

            if (linker == null) {
                try {
                    linker = CallSiteLinker.keep(
                            2,
                            CallSiteLinker.site(
                                    credentialBootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "vainshield$string",
                                    credentialStringType(),
                                    " ;/%",
                                    -1900451941), null);
                } catch (LinkageError e) {
                    linker = CallSiteLinker.keep(2, null, e);
                }
            }

            try {
                // invokeExact needs the exact String cast and no arguments to fit the ()String
                // type checked at link time; any throwable is rethrown unchanged through pass.
                return (String) ((CallSite) linker.get()).getTarget().invokeExact();
            } catch (Throwable throwable) {
                throw CallSiteLinker.pass(throwable);
            }
        }

        /**
         * Looks up the static bootstrap method once into slot 3; a reflective failure is turned
         * into the matching LinkageError before it is cached.
         */
        private static MethodHandle credentialBootstrapHandle() {
            CallSiteLinker linker = CallSiteLinker.cells.get(3);

            if (linker == null) {
                try {
                    linker = CallSiteLinker.keep(
                            3, MethodHandles.lookup().findStatic(
                                    StringBootstrap.class,
                                    "bootstrap",
                                    credentialBootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    linker = CallSiteLinker.keep(3, null, CallSiteLinker.failure(e));
                } catch (LinkageError e) {
                    linker = CallSiteLinker.keep(3, null, e);
                }
            }

            return (MethodHandle) linker.get();
        }

        /**
         * Bootstrap signature: lookup, name, requested type, a string and an int, returning a
         * CallSite.
         */
        private static MethodType credentialBootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                    int.class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType credentialStringType() {
            Class<?>[] parameters = {};
            return MethodType.methodType(String.class, parameters);
        }

        /**
         * Same scheme as hostMessage, using slot 4.
         */
        private static String userNameMessage() {
            CallSiteLinker linker = CallSiteLinker.cells.get(4);

            if (linker == null) {
                try {
                    linker = CallSiteLinker.keep(
                            4,
                            CallSiteLinker.site(
                                    credentialBootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "vainshield$string",
                                    credentialStringType(),
                                    "",
                                    486776086), null);
                } catch (LinkageError e) {
                    linker = CallSiteLinker.keep(4, null, e);
                }
            }

            try {
                return (String) ((CallSite) linker.get()).getTarget().invokeExact();
            } catch (Throwable throwable) {
                throw CallSiteLinker.pass(throwable);
            }
        }
    }

    /**
     * Same scheme as hostMessage, using slot 0 and the outer class's bootstrap handle in slot 1.
     */
    private static String loaderMessage() {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);

        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        0,
                        CallSiteLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                -1005389953), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);

        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        1, MethodHandles.lookup().findStatic(
                                StringBootstrap.class,
                                "bootstrap",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }

        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Write-once holder for lazily linked values: each of the five cells ends up holding either a
     * value or the error that linking raised.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry and a thread that loses the race gets the
            // winner's entry back, so all callers see one value per slot.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is rethrown as the same object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] is the requested MethodType, so a site whose target type differs is
         * rejected; Errors pass through and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);

                if (!(result instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }

                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective exceptions onto LinkageError kinds, e.g. NoSuchMethodException becomes
         * NoSuchMethodError with the same message; a cause that is already a LinkageError is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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

        /**
         * The unchecked cast lets checked throwables escape without a throws clause; the
         * RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
