/*
 * Saves a remembered username and an optional password in a UTF-8 properties file, and reads them
 * back through static methods. Every public call reads the whole file again through
 * loadProperties, so nothing is cached between calls. Each save or forget call changes a few
 * entries and rewrites the whole file through storeProperties. Two boolean flag entries decide
 * what the getters return: the username flag counts as true when it is absent, and the password
 * flag counts as false. Every key, default value, the store comment and the file's directory and
 * name come from private accessors, each of which links a call site through the bootstrap method
 * once and caches it in its own slot of LinkageCell.sites.
 */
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
    /**
     * Set last, in the static block, after slots 5 and 6 have supplied the directory and file
     * name. Every load and every store goes through this one path.
     */
    private static final Path settingsFile;
    // Resolved eagerly when the class loads; not read anywhere else.
    private static final String fourthPreloadedString;
    /**
     * Static fields are initialised in textual order, so this runs first. It links slot 0, and
     * that in turn links the bootstrap handle in slot 1.
     */
    private static final String firstPreloadedString = firstPreloadedText();
    private static final String thirdPreloadedString;
    /**
     * Second initialiser in textual order; it links slot 2. A linkage failure here or in the
     * static block makes the class fail to initialise, so no public method becomes usable.
     */
    private static final String secondPreloadedString = secondPreloadedText();

    static {
        // The static block runs after the field initialisers above and links slots 3, 4, 5 and 6
        // in that order.
        thirdPreloadedString = thirdPreloadedText();
        fourthPreloadedString = fourthPreloadedText();
        // Path.of joins directoryName() and fileName() into one relative path. That path is then
        // resolved under the directory that StoragePaths.resolveBaseDir returns.
        settingsFile = StoragePaths.resolveBaseDir().resolve(Path.of(directoryName(), fileName()));
    }

    /**
     * The private constructor means only the static methods are offered.
     */
    private CredentialStore() {
    }

    /**
     * Returns the stored username trimmed, or blankUsername() when the username flag is false.
     * With no file, the flag is absent and counts as true, so the result falls back to
     * blankValue() as the getProperty default, which is also trimmed.
     */
    public static String getUsername() {
        Properties properties = loadProperties();
        if (!parseUsernameFlag(properties)) {
            return blankUsername();
        }
        return properties.getProperty(usernameKeyRead(), blankValue()).trim();
    }

    /**
     * Returns the stored password exactly as written, without trimming, and only when the password
     * flag reads true. An absent flag counts as false, so a fresh install yields blankPassword().
     */
    public static String getPassword() {
        Properties properties = loadProperties();
        if (!parsePasswordFlag(properties)) {
            return blankPassword();
        }
        // If the flag is true but there is no password entry, blankPasswordValue() is returned
        // instead.
        return properties.getProperty(passwordKeyRead(), blankPasswordValue());
    }

    /**
     * Reloads the file on each call. Returns true when the flag entry is missing, and also for
     * "true" in any capitalisation, per Boolean.parseBoolean.
     */
    public static boolean isAccountRemembered() {
        return parseUsernameFlag(loadProperties());
    }

    /**
     * Reloads the file on each call. Returns false unless the flag entry parses as true, so a
     * missing file or a missing flag means no password is remembered.
     */
    public static boolean isPasswordRemembered() {
        return parsePasswordFlag(loadProperties());
    }

    /**
     * Marks the username as remembered and stores it trimmed, leaving the password entries
     * untouched. A null username stores blankUsernameValue() instead. The whole file is then
     * rewritten.
     */
    public static void saveUsername(String username) {
        Properties properties = loadProperties();
        // The flag is written under the key that rememberUsernameKeySet() returns.
        // parseUsernameFlag reads rememberUsernameFlagKey(), which is a separate slot, so the two
        // paths meet only if those accessors return the same text.
        properties.setProperty(rememberUsernameKeySet(), Boolean.TRUE.toString());
        properties.setProperty(usernameKeySave(), username == null ? blankUsernameValue() : username.trim());
        storeProperties(properties);
    }

    /**
     * Writes both flags from the arguments, then stores or removes each value to match them. The
     * username is trimmed, or replaced by blankUsernameOrNull() when it is null. The password is
     * turned into a String and written unchanged, and remembering it needs a non-null, non-empty
     * array. Example: rememberPassword true with new char[0] writes the password flag as "true"
     * but removes the password entry, so the file then holds a true flag and no password.
     */
    public static void saveCredentials(String username, char[] password, boolean rememberUsername, boolean rememberPassword) {
        String normalizedUsername = username == null ? blankUsernameOrNull() : username.trim();
        Properties properties = loadProperties();
        properties.setProperty(rememberUsernameKeySave(), Boolean.toString(rememberUsername));
        properties.setProperty(rememberPasswordKeySave(), Boolean.toString(rememberPassword));
        // When the username is not remembered, its entry is removed rather than written as a blank
        // value.
        if (rememberUsername) {
            properties.setProperty(usernameKeySaveCredentials(), normalizedUsername);
        } else {
            properties.remove(usernameKeyRemove());
        }
        // All three conditions are needed. A null or zero-length array counts as nothing to
        // remember, and the entry is removed even when rememberPassword is true.
        if (rememberPassword && password != null && password.length > 0) {
            properties.setProperty(passwordKeySave(), new String(password));
        } else {
            properties.remove(passwordKeyRemove());
        }
        // All changes reach disk in a single rewrite. If that write fails, storeProperties
        // swallows the error and the caller is not told.
        storeProperties(properties);
    }

    /**
     * Sets the username flag to false and drops the stored name, keeping every other entry as it
     * was loaded.
     */
    public static void forgetUsername() {
        Properties properties = loadProperties();
        properties.setProperty(rememberUsernameKeyForget(), Boolean.FALSE.toString());
        properties.remove(usernameKeyForget());
        storeProperties(properties);
    }

    /**
     * Same pattern as forgetUsername, applied to the password: the flag is written as false, the
     * value is removed and the file is rewritten.
     */
    public static void forgetPassword() {
        Properties properties = loadProperties();
        properties.setProperty(rememberPasswordKeyForget(), Boolean.FALSE.toString());
        properties.remove(passwordKeyForget());
        storeProperties(properties);
    }

    /**
     * Builds a fresh Properties on each call. A missing path, or a path that is a directory,
     * yields an empty set, which makes the flag defaults apply.
     */
    private static Properties loadProperties() {
        Properties properties = new Properties();
        if (!Files.isRegularFile(settingsFile)) {
            return properties;
        }

        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ignored) {
            // On a read error this returns whatever entries load had parsed before it failed,
            // possibly none. The caller cannot tell this apart from a short file.
            return properties;
        }
        return properties;
    }

    /**
     * Rewrites the whole file from the given set. Files.newBufferedWriter truncates an existing
     * file, so entries not in the set are lost. That is why every caller loads first and changes
     * only its own keys.
     */
    private static void storeProperties(Properties properties) {
        // Any IOException, whether from creating directories, opening the file, setting
        // permissions or writing, is swallowed. The save stops there and the caller gets no
        // signal.
        try {
            // Creates the parent directories on the first save and does nothing when they already
            // exist.
            Files.createDirectories(settingsFile.getParent());
            try (Writer writer = Files.newBufferedWriter(settingsFile, StandardCharsets.UTF_8)) {
                // The file can hold the remembered password: only its owner may read it.
                if (settingsFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    // rw------- grants read and write to the owner and nothing to group or others.
                    // On file systems without a POSIX attribute view this step is skipped and the
                    // default permissions apply.
                    Files.setPosixFilePermissions(settingsFile, PosixFilePermissions.fromString("rw-------"));
                }
                // Properties.store escapes keys and values and writes the storeComment() text as a
                // header comment before the entries.
                properties.store(writer, storeComment());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * An absent key defaults to "true", so a username counts as remembered until something writes
     * false. parseBoolean treats any text other than a case-insensitive "true" as false; for
     * example "yes" gives false.
     */
    private static boolean parseUsernameFlag(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty(rememberUsernameFlagKey(), Boolean.TRUE.toString()));
    }

    /**
     * An absent key defaults to "false", so remembering a password is opt-in. The same
     * parseBoolean rule applies.
     */
    private static boolean parsePasswordFlag(Properties properties) {
        return Boolean.parseBoolean(properties.getProperty(rememberPasswordFlagKey(), Boolean.FALSE.toString()));
    }

    /**
     * Every text accessor below has this shape, with its own slot and int argument. On an empty
     * slot it calls the bootstrap handle with this class's lookup, a name, the ()String type, an
     * empty string and the int. It then caches the resulting CallSite, or the LinkageError,
     * through keep. The cached target is invoked with invokeExact, whose call shape ()String
     * matches the type that site() checked, so no adaptation happens.
     */
    private static String firstPreloadedText() {
        LinkageCell linked = LinkageCell.sites.get(0);
        // Null means no thread has linked slot 0 yet. Two threads may both link it, but keep lets
        // only the first result stand.
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -2030350591), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // get() throws the cached error if linking failed; otherwise the target runs. Any
            // Throwable the target raises is rethrown unchanged through pass, without wrapping.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // The throw is only there for the compiler, because pass never returns.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to StringBootstrap.bootstrap, looked up once with the type from
     * bootstrapType(). Each text accessor calls this before linking its own slot, so slot 1 is
     * filled while the first accessor links.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.sites.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures such as NoSuchMethodException are converted by failure() to
                // the matching LinkageError, so they can be cached like any other linkage error.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        // If the lookup failed, this rethrows the cached error on every call. Because it is thrown
        // inside the calling accessor's try, the accessor catches it and caches it in its own slot
        // as well.
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: lookup, name, type, a String and an int, returning a CallSite. The
     * argument arrays built by the accessors follow this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type of each linked target: no parameters, returning String. site() compares each
     * target's type against this exact value.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2, resolved during class initialisation for secondPreloadedString.
     */
    private static String secondPreloadedText() {
        LinkageCell linked = LinkageCell.sites.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 613649760), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3, resolved in the static block for thirdPreloadedString.
     */
    private static String thirdPreloadedText() {
        LinkageCell linked = LinkageCell.sites.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1996389367), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4, resolved in the static block straight after slot 3.
     */
    private static String fourthPreloadedText() {
        LinkageCell linked = LinkageCell.sites.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -569054025), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5: the first part of the relative settings path.
     */
    private static String directoryName() {
        LinkageCell linked = LinkageCell.sites.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1924672809), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6: the second part of the relative settings path, joined after directoryName().
     */
    private static String fileName() {
        LinkageCell linked = LinkageCell.sites.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 803154218), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7: returned by getUsername when the username flag is false.
     */
    private static String blankUsername() {
        LinkageCell linked = LinkageCell.sites.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1559080393), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8: the key getUsername reads the stored name from.
     */
    private static String usernameKeyRead() {
        LinkageCell linked = LinkageCell.sites.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1155666940), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9: the default for getUsername when the flag is true but no name entry exists; it is
     * trimmed like a stored value.
     */
    private static String blankValue() {
        LinkageCell linked = LinkageCell.sites.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 383700827), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10: returned by getPassword when the password flag is false.
     */
    private static String blankPassword() {
        LinkageCell linked = LinkageCell.sites.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1584594524), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 11: the key getPassword reads the stored password from.
     */
    private static String passwordKeyRead() {
        LinkageCell linked = LinkageCell.sites.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1731300732), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 12: the default for getPassword when the flag is true and no password entry exists.
     */
    private static String blankPasswordValue() {
        LinkageCell linked = LinkageCell.sites.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 936540178), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 13: the flag key that saveUsername sets to true.
     */
    private static String rememberUsernameKeySet() {
        LinkageCell linked = LinkageCell.sites.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1798230262), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 14: the key saveUsername writes the name under.
     */
    private static String usernameKeySave() {
        LinkageCell linked = LinkageCell.sites.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 760545450), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 15: the value saveUsername stores for a null name.
     */
    private static String blankUsernameValue() {
        LinkageCell linked = LinkageCell.sites.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1706259604), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 16: the substitute for a null username in saveCredentials. It is evaluated for every
     * null username, even when the name is then removed.
     */
    private static String blankUsernameOrNull() {
        LinkageCell linked = LinkageCell.sites.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -10396278), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 17: the key for the username flag in saveCredentials.
     */
    private static String rememberUsernameKeySave() {
        LinkageCell linked = LinkageCell.sites.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -173644341), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 18: the key for the password flag in saveCredentials.
     */
    private static String rememberPasswordKeySave() {
        LinkageCell linked = LinkageCell.sites.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 2052019518), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 19: the key saveCredentials stores a kept username under.
     */
    private static String usernameKeySaveCredentials() {
        LinkageCell linked = LinkageCell.sites.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 983032664), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 20: the key removed when saveCredentials does not keep the username.
     */
    private static String usernameKeyRemove() {
        LinkageCell linked = LinkageCell.sites.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 647658629), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 21: the key saveCredentials stores the password under.
     */
    private static String passwordKeySave() {
        LinkageCell linked = LinkageCell.sites.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1093553581), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 22: the key removed when saveCredentials keeps no password.
     */
    private static String passwordKeyRemove() {
        LinkageCell linked = LinkageCell.sites.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -118532206), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 23: the flag key that forgetUsername sets to false.
     */
    private static String rememberUsernameKeyForget() {
        LinkageCell linked = LinkageCell.sites.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -1114989991), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 24: the key forgetUsername removes.
     */
    private static String usernameKeyForget() {
        LinkageCell linked = LinkageCell.sites.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 1912110807), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 25: the flag key that forgetPassword sets to false.
     */
    private static String rememberPasswordKeyForget() {
        LinkageCell linked = LinkageCell.sites.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 681531078), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 26: the key forgetPassword removes.
     */
    private static String passwordKeyForget() {
        LinkageCell linked = LinkageCell.sites.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -378588645), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 27: the header comment passed to Properties.store on every save.
     */
    private static String storeComment() {
        LinkageCell linked = LinkageCell.sites.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -383521060), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 28: the flag key read by parseUsernameFlag, and so by getUsername and
     * isAccountRemembered.
     */
    private static String rememberUsernameFlagKey() {
        LinkageCell linked = LinkageCell.sites.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", -2115759299), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 29: the flag key read by parsePasswordFlag, and so by getPassword and
     * isPasswordRemembered.
     */
    private static String rememberPasswordFlagKey() {
        LinkageCell linked = LinkageCell.sites.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string",
                        stringType(), "", 521083675), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // Caches each call site (or its linkage failure) once per slot.
    private static final class LinkageCell {
        /**
         * Thirty slots, indices 0 to 29, one per accessor. Slot 1 holds the bootstrap handle and
         * each of the others holds one call site. A new accessor needs a new index and a larger
         * length, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<LinkageCell> sites = new AtomicReferenceArray<>(30);
        /**
         * Holds a CallSite or a MethodHandle depending on the slot, and is null when error is set.
         */
        final Object entry;
        /**
         * A non-null value marks the slot as permanently failed.
         */
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.entry = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty. A thread that lost
         * the race gets the winner's cell from the re-read, even if it had linked a different
         * CallSite or hit an error, so all threads share one result per slot.
         */
        static LinkageCell keep(int index, Object entry, LinkageError error) {
            sites.compareAndSet(index, null, new LinkageCell(entry, error));
            return sites.get(index);
        }

        /**
         * Throws the stored error rather than returning null, so a caller's cast never sees null
         * for a failed slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return entry;
        }

        /**
         * Calls the bootstrap with its arguments in the order lookup, name, type, then any extra
         * values, and checks the result. arguments[2] is the requested MethodType, so a CallSite
         * whose target has any other type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    // Thrown inside the try, so the Throwable catch below wraps it into
                    // BootstrapMethodError, the same as WrongMethodTypeException.
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                // Errors, BootstrapMethodError included, pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                // Everything else, checked exceptions included, becomes the cause of a
                // BootstrapMethodError, which is a LinkageError subclass that the accessors can
                // cache.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for bootstraps that yield a value instead of a CallSite. It requires at least
         * two parameters with Lookup first, then invokes the bootstrap. The result is passed
         * through an identity handle for the class in arguments[2], so a value of the wrong class
         * fails with ClassCastException, which is wrapped below as BootstrapMethodError.
         */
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

        /**
         * Maps a reflective lookup failure to a LinkageError of the matching kind. A LinkageError
         * cause is returned as it is. Otherwise the default IncompatibleClassChangeError is
         * replaced by a more specific type. Example: a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError with the same message, whose cause is that exception.
         */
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
            // The cause is the original cause when there is one, otherwise the exception itself,
            // so the stack trace of the failed lookup is kept.
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        /**
         * Rethrows any Throwable without wrapping it or declaring it. At call sites T is inferred
         * as RuntimeException, so the compiler accepts checked exceptions, and the cast is erased
         * at runtime. It never returns; the RuntimeException return type only lets callers write
         * throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
