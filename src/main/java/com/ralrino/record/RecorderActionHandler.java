/*
 * Callback with no arguments and no result, usable as a lambda.
 */
package com.ralrino.record;

@FunctionalInterface
public interface RecorderActionHandler {

    void handle();
}
