package app.client;

import com.raldanor.security.StringBootstrap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class CredentialStore {
    private static final Path settingsFile;
    // Resolved eagerly when the class loads; not read anywhere else.
    private static final String fourthPreloadedString;
    private static final String firstPreloadedString = firstPreloadedText();
    private static final String thirdPreloadedString;
    private static final String secondPreloadedString = secondPreloadedText();

    static {
        thirdPreloadedString = thirdPreloadedText();
        fourthPreloadedString = fourthPreloadedText();
        settingsFile = StoragePaths.resolveBaseDir().resolve(Path.of(directoryName(), fileName()));
    }

    private CredentialStore() {
    }

    public static String getUsername() {
        Properties properties = loadProperties();
        if (!parseUsernameFlag(properties)) {
            return blankUsername();
        }
        return properties.getProperty(usernameKeyRead(), blankValue()).trim();
    }

    public static String getPassword() {
        Properties properties = loadProperties();
        if (!parsePasswordFlag(properties)) {
            return blankPassword();
        }
        return properties.getProperty(passwordKeyRead(), blankPasswordValue());
    }

    public static boolean isAccountRemembered() {
        return parseUsernameFlag(loadProperties());
    }

    public static boolean isPasswordRemembered() {
        return parsePasswordFlag(loadProperties());
    }

    public static void saveUsername(String username) {
        Properties properties = loadProperties();
        properties.setProperty(rememberUsernameKeySet(), Boolean.TRUE.toString());
        properties.setProperty(usernameKeySave(), username == null ? blankUsernameValue() : username.trim());
        storeProperties(properties);
    }

    public static void saveCredentials(String username, char[] password, boolean rememberUsername, boolean rememberPassword) {
        String normalizedUsername = username == null ? blankUsernameOrNull() : username.trim();
        Properties properties = loadProperties();
        properties.setProperty(rememberUsernameKeySave(), Boolean.toString(rememberUsername));
        properties.setProperty(rememberPasswordKeySave(), Boolean.toString(rememberPassword));
        if (rememberUsername) {
            properties.setProperty(usernameKeySaveCredentials(), normalizedUsername);
        } else {
            properties.remove(usernameKeyRemove());
        }
        if (rememberPassword && password != null && password.length > 0) {
            properties.setProperty(passwordKeySave(), new String(password));
        } else {
            properties.remove(passwordKeyRemove());
        }
        storeProperties(properties);
    }

    public static void forgetUsername() {
        Properties properties = loadProperties();
        properties.setProperty(rememberUsernameKeyForget(), Boolean.FALSE.toString());
        properties.remove(usernameKeyForget());
        storeProperties(properties);
    }

    public static void forgetPassword() {
        Properties properties = loadProperties();
        properties.setProperty(rememberPasswordKeyForget(), Boolean.FALSE.toString());
        properties.remove(passwordKeyForget());
        storeProperties(properties);
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        if (!Files.isRegularFile(settingsFile)) {
            return properties;
        }

        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ignored) {
            return properties;
        }
        return properties;
    }

    private static void storeProperties(Properties properties) {
        try {
            Files.createDirectories(settingsFile.getParent());
            try (Writer writer = Files.newBufferedWriter(settingsFile, StandardCharsets.UTF_8)) {
                // The file can hold the remembered password: only its owner may read it.
                if (settingsFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    Files.setPosixFilePermissions(settingsFile, PosixFilePermissions.fromString("rw-------"));
                }
                properties.store(writer, storeComment());
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean parseUsernameFlag(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty(rememberUsernameFlagKey(), Boolean.TRUE.toString()));
    }

    private static boolean parsePasswordFlag(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty(rememberPasswordFlagKey(), Boolean.FALSE.toString()));
    }

    private static String firstPreloadedText() {
        Tracker linked = Tracker.sites.get(0);
        if (linked == null) {
            try {
                linked = Tracker.keep(0, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -2030350591), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Tracker linked = Tracker.sites.get(1);
        if (linked == null) {
            try {
                linked = Tracker.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Tracker.keep(1, null, Tracker.failure(error));
            } catch (LinkageError error) {
                linked = Tracker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondPreloadedText() {
        Tracker linked = Tracker.sites.get(2);
        if (linked == null) {
            try {
                linked = Tracker.keep(2, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 613649760), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String thirdPreloadedText() {
        Tracker linked = Tracker.sites.get(3);
        if (linked == null) {
            try {
                linked = Tracker.keep(3, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1996389367), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String fourthPreloadedText() {
        Tracker linked = Tracker.sites.get(4);
        if (linked == null) {
            try {
                linked = Tracker.keep(4, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -569054025), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String directoryName() {
        Tracker linked = Tracker.sites.get(5);
        if (linked == null) {
            try {
                linked = Tracker.keep(5, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1924672809), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String fileName() {
        Tracker linked = Tracker.sites.get(6);
        if (linked == null) {
            try {
                linked = Tracker.keep(6, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 803154218), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankUsername() {
        Tracker linked = Tracker.sites.get(7);
        if (linked == null) {
            try {
                linked = Tracker.keep(7, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1559080393), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String usernameKeyRead() {
        Tracker linked = Tracker.sites.get(8);
        if (linked == null) {
            try {
                linked = Tracker.keep(8, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1155666940), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankValue() {
        Tracker linked = Tracker.sites.get(9);
        if (linked == null) {
            try {
                linked = Tracker.keep(9, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 383700827), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankPassword() {
        Tracker linked = Tracker.sites.get(10);
        if (linked == null) {
            try {
                linked = Tracker.keep(10, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1584594524), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String passwordKeyRead() {
        Tracker linked = Tracker.sites.get(11);
        if (linked == null) {
            try {
                linked = Tracker.keep(11, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1731300732), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankPasswordValue() {
        Tracker linked = Tracker.sites.get(12);
        if (linked == null) {
            try {
                linked = Tracker.keep(12, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 936540178), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberUsernameKeySet() {
        Tracker linked = Tracker.sites.get(13);
        if (linked == null) {
            try {
                linked = Tracker.keep(13, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1798230262), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String usernameKeySave() {
        Tracker linked = Tracker.sites.get(14);
        if (linked == null) {
            try {
                linked = Tracker.keep(14, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 760545450), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankUsernameValue() {
        Tracker linked = Tracker.sites.get(15);
        if (linked == null) {
            try {
                linked = Tracker.keep(15, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1706259604), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String blankUsernameOrNull() {
        Tracker linked = Tracker.sites.get(16);
        if (linked == null) {
            try {
                linked = Tracker.keep(16, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -10396278), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberUsernameKeySave() {
        Tracker linked = Tracker.sites.get(17);
        if (linked == null) {
            try {
                linked = Tracker.keep(17, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -173644341), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberPasswordKeySave() {
        Tracker linked = Tracker.sites.get(18);
        if (linked == null) {
            try {
                linked = Tracker.keep(18, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 2052019518), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String usernameKeySaveCredentials() {
        Tracker linked = Tracker.sites.get(19);
        if (linked == null) {
            try {
                linked = Tracker.keep(19, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 983032664), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String usernameKeyRemove() {
        Tracker linked = Tracker.sites.get(20);
        if (linked == null) {
            try {
                linked = Tracker.keep(20, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 647658629), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String passwordKeySave() {
        Tracker linked = Tracker.sites.get(21);
        if (linked == null) {
            try {
                linked = Tracker.keep(21, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1093553581), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String passwordKeyRemove() {
        Tracker linked = Tracker.sites.get(22);
        if (linked == null) {
            try {
                linked = Tracker.keep(22, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -118532206), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberUsernameKeyForget() {
        Tracker linked = Tracker.sites.get(23);
        if (linked == null) {
            try {
                linked = Tracker.keep(23, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1114989991), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String usernameKeyForget() {
        Tracker linked = Tracker.sites.get(24);
        if (linked == null) {
            try {
                linked = Tracker.keep(24, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1912110807), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberPasswordKeyForget() {
        Tracker linked = Tracker.sites.get(25);
        if (linked == null) {
            try {
                linked = Tracker.keep(25, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 681531078), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String passwordKeyForget() {
        Tracker linked = Tracker.sites.get(26);
        if (linked == null) {
            try {
                linked = Tracker.keep(26, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -378588645), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String storeComment() {
        Tracker linked = Tracker.sites.get(27);
        if (linked == null) {
            try {
                linked = Tracker.keep(27, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -383521060), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberUsernameFlagKey() {
        Tracker linked = Tracker.sites.get(28);
        if (linked == null) {
            try {
                linked = Tracker.keep(28, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -2115759299), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    private static String rememberPasswordFlagKey() {
        Tracker linked = Tracker.sites.get(29);
        if (linked == null) {
            try {
                linked = Tracker.keep(29, Tracker.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 521083675), null);
            } catch (LinkageError error) {
                linked = Tracker.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Tracker.pass(thrown);
        }
    }

    // Caches each call site (or its linkage failure) once per slot.
    private static final class Tracker {
        static final AtomicReferenceArray<Tracker> sites = new AtomicReferenceArray<>(30);
        final Object entry;
        final LinkageError error;

        Tracker(Object value, LinkageError error) {
            this.entry = value;
            this.error = error;
        }

        static Tracker keep(int index, Object entry, LinkageError error) {
            sites.compareAndSet(index, null, new Tracker(entry, error));
            return sites.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return entry;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(error.getMessage());
            }
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
