/*
 * A whiteboard action whose fields can only be set through Builder. Builder writes into one
 * private instance and build returns that same instance, so setters called after build change an
 * action already handed out. Fields that are never set keep Java defaults: 0 for numbers, null for
 * strings.
 */
package com.zenrimex.cloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One whiteboard action, built with Builder.
 */
public class JCDoodleAction {

    /**
     * Set only by the Builder constructor, so every built action has a type.
     */
    private int actionType;
    private String userId;
    private int pageId;
    private int paintColor;
    private float paintStrokeWidth;
    /**
     * Path points, each [type, x, y] as strings.
     */
    private List<List<String>> intervalPointList = new ArrayList<List<String>>();
    private String stickerUnicode;
    private String stickerName;
    private float stickerX;
    private float stickerY;
    private float stickerWidth;
    private float stickerHeight;
    private int stickerRotate;
    private String userDefine;

    /**
     * Private, so Builder is the only way to create an action.
     */
    private JCDoodleAction() {
    }

    public int getActionType() {
        return actionType;
    }

    public String getUserId() {
        return userId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getPaintColor() {
        return paintColor;
    }

    public float getPaintStrokeWidth() {
        return paintStrokeWidth;
    }

    /**
     * Returns the backing list itself, so changes the caller makes show up in the action.
     */
    public List<List<String>> getIntervalPointList() {
        return intervalPointList;
    }

    public String getStickerUnicode() {
        return stickerUnicode;
    }

    public String getStickerName() {
        return stickerName;
    }

    public float getStickerX() {
        return stickerX;
    }

    public float getStickerY() {
        return stickerY;
    }

    public float getStickerWidth() {
        return stickerWidth;
    }

    public float getStickerHeight() {
        return stickerHeight;
    }

    public int getStickerRotate() {
        return stickerRotate;
    }

    public String getUserDefine() {
        return userDefine;
    }

    /**
     * Each setter returns the builder so calls can be chained; the same builder always fills the
     * same action.
     */
    public static class Builder {
        private JCDoodleAction mAction = new JCDoodleAction();

        public Builder(int actionType) {
            mAction.actionType = actionType;
        }

        public Builder userId(String userId) {
            mAction.userId = userId;
            return this;
        }

        public Builder pageId(int pageId) {
            mAction.pageId = pageId;
            return this;
        }

        public Builder paintColor(int paintColor) {
            mAction.paintColor = paintColor;
            return this;
        }

        public Builder paintStrokeWidth(float paintStrokeWidth) {
            mAction.paintStrokeWidth = paintStrokeWidth;
            return this;
        }

        /**
         * Points are appended in call order as fixed-size three-element lists; the strings are
         * stored without checking.
         */
        public Builder addActionPoint(String type, String x, String y) {
            mAction.intervalPointList.add(Arrays.asList(type, x, y));
            return this;
        }

        public Builder stickerUnicode(String stickerUnicode) {
            mAction.stickerUnicode = stickerUnicode;
            return this;
        }

        public Builder stickerName(String stickerName) {
            mAction.stickerName = stickerName;
            return this;
        }

        public Builder stickerX(float stickerX) {
            mAction.stickerX = stickerX;
            return this;
        }

        public Builder stickerY(float stickerY) {
            mAction.stickerY = stickerY;
            return this;
        }

        public Builder stickerWidth(float stickerWidth) {
            mAction.stickerWidth = stickerWidth;
            return this;
        }

        public Builder stickerHeight(float stickerHeight) {
            mAction.stickerHeight = stickerHeight;
            return this;
        }

        public Builder stickerRotate(int stickerRotate) {
            mAction.stickerRotate = stickerRotate;
            return this;
        }

        public Builder userDefine(String userDefine) {
            mAction.userDefine = userDefine;
            return this;
        }

        /**
         * Returns the same object on every call rather than a copy.
         */
        public JCDoodleAction build() {
            return mAction;
        }
    }
}
