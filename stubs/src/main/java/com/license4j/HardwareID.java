// Stands in for the license4j runtime library (com.license4j): a stable id of this machine and user,
// in place of the one the library reads from the volume serial number.
package com.license4j;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HardwareID {

    public static String getHardwareIDFromVolumeSerialNumber() {
        String seed = System.getProperty("os.name") + System.getProperty("user.name") + System.getProperty("user.home");
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
