package com.zenrimex.cloud;

/**
 * Push parameters for JCPush.addPushInfo, sent as the string getData gives.
 */
public class JCPushTemplate {
    private String mData;

    /**
     * Stores the string as given; getData returns that same string, null included.
     */
    public JCPushTemplate(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
