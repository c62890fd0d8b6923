package com.raldanor.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

/**
 * The login window's remembered values, kept in {@code auth.properties} in the RaldaNor folder
 * {@code <user.home>/.raldanor/}. The username is remembered by default, the auth code is not.
 * The file can hold the auth code, so where the file system has POSIX permissions only its owner
 * may read or write it. Reading or writing the file is best-effort: a failure reads as the
 * defaults and leaves the file as it was.
 */
public final class AuthPreferences {
    private static final String rememberUsernameKey = "remember.username";
    private static final String rememberAuthKey = "remember.auth";
    private static final String usernameKey = "username";
    private static final String authCodeKey = "auth.code";

    private AuthPreferences() {}

    public static boolean isRememberUsername() {
        return Boolean.parseBoolean(load().getProperty(rememberUsernameKey, "true"));
    }

    public static boolean isRememberAuth() {
        return Boolean.parseBoolean(load().getProperty(rememberAuthKey, "false"));
    }

    /**
     * Empty when the username is not remembered.
     */
    public static String getUsername() {
        Properties properties = load();
        return Boolean.parseBoolean(properties.getProperty(rememberUsernameKey, "true"))
                ? properties.getProperty(usernameKey, "")
                : "";
    }

    /**
     * Empty when the auth code is not remembered.
     */
    public static String getAuthCode() {
        Properties properties = load();
        return Boolean.parseBoolean(properties.getProperty(rememberAuthKey, "false"))
                ? properties.getProperty(authCodeKey, "")
                : "";
    }

    /**
     * Unticking the box forgets the stored username at once.
     */
    public static void clearRememberUsername() {
        Properties properties = load();
        properties.setProperty(rememberUsernameKey, "false");
        properties.remove(usernameKey);
        store(properties);
    }

    /**
     * Unticking the box forgets the stored auth code at once.
     */
    public static void clearRememberAuth() {
        Properties properties = load();
        properties.setProperty(rememberAuthKey, "false");
        properties.remove(authCodeKey);
        store(properties);
    }

    /**
     * Called after a successful login. The username is stored trimmed; an empty auth code is not
     * stored. A value whose box is unticked is removed.
     */
    public static void save(String username, char[] authCode, boolean rememberUsername, boolean rememberAuth) {
        Properties properties = load();
        properties.setProperty(rememberUsernameKey, Boolean.toString(rememberUsername));
        properties.setProperty(rememberAuthKey, Boolean.toString(rememberAuth));
        if (rememberUsername && username != null) {
            properties.setProperty(usernameKey, username.trim());
        } else {
            properties.remove(usernameKey);
        }
        if (rememberAuth && authCode != null && authCode.length > 0) {
            properties.setProperty(authCodeKey, new String(authCode));
        } else {
            properties.remove(authCodeKey);
        }
        store(properties);
    }

    /**
     * The RaldaNor folder; user.home is read at each call.
     */
    static Path raldanorFolder() {
        return Path.of(System.getProperty("user.home"), ".raldanor");
    }

    private static Path file() {
        return raldanorFolder().resolve("auth.properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        Path file = file();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException ignored) {
                // An unreadable file reads as the defaults.
            }
        }
        return properties;
    }

    private static void store(Properties properties) {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                }
                properties.store(out, "RaldaNor login preferences");
            }
        } catch (IOException ignored) {
            // Remembering is best-effort; the login itself is unaffected.
        }
    }
}
