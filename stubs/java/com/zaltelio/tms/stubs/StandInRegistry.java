package com.zaltelio.tms.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in support (no outside host): the devices the stand-in push hosts know, as their registration
 * records. A text file read on each look-up, one device per line: "credential token [inactive]".
 * The credential is what the host identifies the sender by: the GCM API key (HTTP and CCS), "apns"
 * for the APNs gateway, the app key for the private push server. '#' starts a comment.
 */
public class StandInRegistry {

    private final Path file;

    public StandInRegistry(String file) {
        this.file = Paths.get(file);
    }

    /** token -> "active" or "inactive" of the devices registered under the credential. */
    public Map<String, String> devices(String credential) {
        Map<String, String> devices = new HashMap<>();
        for (String[] line : lines()) {
            if (line[0].equals(credential) && line.length > 1) {
                devices.put(line[1], line.length > 2 ? line[2] : "active");
            }
        }
        return devices;
    }

    public boolean hasCredential(String credential) {
        for (String[] line : lines()) {
            if (line[0].equals(credential)) {
                return true;
            }
        }
        return false;
    }

    private String[][] lines() {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty())
                    .map(l -> l.split("\\s+")).toArray(String[][]::new);
        } catch (IOException e) {
            return new String[0][];
        }
    }
}
