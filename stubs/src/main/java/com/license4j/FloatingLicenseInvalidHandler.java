// Stands in for the license4j runtime library (com.license4j): the callback run when a floating
// licence becomes invalid.
package com.license4j;

public interface FloatingLicenseInvalidHandler {

    void run();
}
