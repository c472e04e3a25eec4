package com.ralrino.entities;

/**
 * Licence tiers, from the free one up.
 */
public enum LicenseType {
    REGULAR, PREMIUM, PRO
}
