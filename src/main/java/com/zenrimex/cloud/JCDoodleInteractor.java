/*
 * Receives actions parsed by JCDoodle.doodleActionFromString once bound through
 * bindDoodleInteractor.
 */
package com.zenrimex.cloud;

public interface JCDoodleInteractor {
    void onDoodleReceived(JCDoodleAction action);
}
