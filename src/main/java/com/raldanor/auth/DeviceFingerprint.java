/*
 * Gathers the machine's identity for the login request: collect() fetches the stored device id,
 * the host name and the network hardware addresses, and the private constructor reads the
 * remaining fields from system properties, the default locale and zone and the runtime. hardwareId
 * is hashed first from host name, architecture, core count and addresses, then fed with the device
 * id and every other field into fingerprintHash, so a change to any one input gives a new
 * fingerprintHash. The only state kept between runs is the device-id file on disk.
 */
package com.raldanor.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This machine as the login request describes it. The device id is a random UUID kept in
 * {@code device-id} in the RaldaNor folder, made once; the fingerprint hash is the SHA-256 of
 * the other fields.
 */
public final class DeviceFingerprint {
    /**
     * hardwareId and fingerprintHash are 64-character lowercase hex; the other fields are text as
     * read from the system.
     */
    public final String deviceId, fingerprintHash, osName, osVersion, osArch, machineName, hardwareId, macAddresses, locale, timezone, javaVersion;
    public final int cpuCores;

    /**
     * Plain fields are assigned first because both hashes read them, and hardwareId must be set
     * before fingerprintHash includes it.
     */
    private DeviceFingerprint(String deviceId, String machineName, String macAddresses) {
        this.deviceId = deviceId;
        // An absent system property reads as an empty string here.
        this.osName = System.getProperty("os.name", "");
        this.osVersion = System.getProperty("os.version", "");
        this.osArch = System.getProperty("os.arch", "");
        this.machineName = machineName;
        this.macAddresses = macAddresses;
        this.locale = Locale.getDefault().toLanguageTag();
        this.timezone = ZoneId.systemDefault().getId();
        this.cpuCores = Runtime.getRuntime().availableProcessors();
        this.javaVersion = System.getProperty("java.version", "");
        // Newline-joined so field boundaries stay in the hashed text: host "box", arch "amd64", 8
        // cores and no interfaces hash the text "box\namd64\n8\n".
        this.hardwareId = sha256(String.join("\n", this.machineName, this.osArch, Integer.toString(this.cpuCores), this.macAddresses));
        // The order of these eleven parts is fixed; reordering them changes every fingerprintHash
        // for the same machine.
        this.fingerprintHash = sha256(String.join("\n", this.deviceId, this.osName, this.osVersion, this.osArch,
                this.machineName, this.hardwareId, this.macAddresses, this.locale, this.timezone,
                Integer.toString(this.cpuCores), this.javaVersion));
    }

    /**
     * Each call reads the machine again, and deviceId() may touch the disk.
     */
    public static DeviceFingerprint collect() {
        return new DeviceFingerprint(deviceId(), machineName(), macAddresses());
    }

    /**
     * Made once and kept; if it cannot be stored, this run uses a fresh one.
     */
    private static String deviceId() {
        // Same folder as auth.properties, resolved from user.home at this call.
        Path file = AuthPreferences.raldanorFolder().resolve("device-id");
        try {
            if (Files.isRegularFile(file)) {
                // Trimmed, so surrounding whitespace or a trailing newline in the file does not
                // become part of the id.
                String stored = Files.readString(file, StandardCharsets.UTF_8).trim();
                // A blank file counts as no id and is overwritten with a new one.
                if (!stored.isEmpty()) {
                    return stored;
                }
            }
            String created = UUID.randomUUID().toString();
            // The folder may not exist yet on a first run.
            Files.createDirectories(file.getParent());
            Files.writeString(file, created, StandardCharsets.UTF_8);
            return created;
        } catch (IOException exception) {
            // Any read or write failure yields a random id for this call only, so fingerprintHash
            // differs on each call until the file can be stored.
            return UUID.randomUUID().toString();
        }
    }

    private static String machineName() {
        try {
            // A lookup failure gives "unknown" instead of failing the login.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException exception) {
            return "unknown";
        }
    }

    /**
     * Hardware addresses of the non-loopback interfaces, sorted, comma-separated.
     */
    private static String macAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            // A failure partway through the loop ends it but keeps the addresses already added.
            for (NetworkInterface network : NetworkInterface.networkInterfaces().toList()) {
                // Loopback interfaces are skipped without asking for an address; interfaces with
                // none give null or an empty array and are dropped.
                byte[] address = network.isLoopback() ? null : network.getHardwareAddress();
                if (address != null && address.length > 0) {
                    // Each byte becomes two lowercase hex digits joined by colons, e.g. bytes 0x00
                    // 0x1A 0x2B give "00:1a:2b".
                    addresses.add(HexFormat.ofDelimiter(":").formatHex(address));
                }
            }
        } catch (IOException exception) {
            // No interface list: the field stays empty.
        }
        // Duplicates removed and sorted so interface order does not change the string: "bb:01",
        // "aa:02", "bb:01" give "aa:02,bb:01".
        return String.join(",", addresses.stream().distinct().sorted().toList());
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
