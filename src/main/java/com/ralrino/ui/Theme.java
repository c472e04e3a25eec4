/*
 * The two colour schemes; the "theme" setting stores the chosen name.
 */
package com.ralrino.ui;

public enum Theme {
    LIGHT, DARK
}
