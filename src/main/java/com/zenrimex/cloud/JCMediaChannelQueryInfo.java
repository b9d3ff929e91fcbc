package com.zenrimex.cloud;

import java.util.List;

/**
 * Result passed to onQuery, holding the channel id, the counts and the members exactly as the
 * constructor received them.
 */
public class JCMediaChannelQueryInfo {
    /**
     * Get media channel Id.
     */
    private String mChannelId;
    /**
     * Get media channel number.
     */
    private int mChannelNumber;
    /**
     * Get the number of call clients.
     */
    private int mClientCount;
    /**
     * Get the list of called subscribers.
     */
    private List<String> mMembers;

    /**
     * members is stored as given, not copied, so getMembers returns that same list.
     */
    JCMediaChannelQueryInfo(String channelId, int number, int clientCount, List<String> members) {
        mChannelId = channelId;
        mChannelNumber = number;
        mClientCount = clientCount;
        mMembers = members;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public int getNumber() {
        return mChannelNumber;
    }

    public int getClientCount() {
        return mClientCount;
    }

    public List<String> getMembers() {
        return mMembers;
    }
}
