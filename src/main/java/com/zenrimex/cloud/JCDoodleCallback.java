/*
 * Receives the actions that JCDoodle.generateDoodleAction produces.
 */
package com.zenrimex.cloud;

public interface JCDoodleCallback {
    void onDoodleActionGenerated(JCDoodleAction action);
}
