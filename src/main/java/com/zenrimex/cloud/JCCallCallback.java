/*
 * Listener for one-to-one call events: calls added, removed with a reason and description,
 * updated, messages received and missed calls.
 */
package com.zenrimex.cloud;

/**
 * 一对一通话回调
 */
public interface JCCallCallback {
    void onCallItemAdd(JCCallItem item);
    /**
     * @param reason JCCall.REASON_*
     */
    void onCallItemRemove(JCCallItem item, @JCCall.CallReason int reason, String description);
    void onCallItemUpdate(JCCallItem item, JCCallItem.ChangeParam changeParam);
    void onMessageReceive(String type, String content, JCCallItem item);
    void onMissedCallItem(JCCallItem item);
}
