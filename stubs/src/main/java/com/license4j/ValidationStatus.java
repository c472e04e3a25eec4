// Stands in for the license4j runtime library (com.license4j): validation results.
package com.license4j;

public enum ValidationStatus {
    LICENSE_VALID, LICENSE_INVALID
}
