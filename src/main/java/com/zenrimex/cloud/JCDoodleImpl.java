/*
 * Converts whiteboard actions to and from the string form produced by the native DoodleEngine, and
 * forwards locally generated actions to the callback. stringFromDoodleAction writes the action's
 * fields into a JSON parameter object, attaches path points to a temporary engine handle, prints
 * it and deletes the handle. doodleActionFromString parses a string into a handle, reads the same
 * JSON keys back into a JCDoodleAction.Builder and deletes the handle. The interactor is held only
 * weakly and is told about each action decoded successfully.
 */
package com.zenrimex.cloud;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JCDoodleImpl extends JCDoodle {
    /**
     * Held weakly so this object does not keep the interactor alive; getDoodleInteractor returns
     * null once it is collected or if none was bound.
     */
    private WeakReference<JCDoodleInteractor> mDoodleInteractorRef;
    private JCDoodleCallback mDoodleCallback;
    private DoodleEngine mDoodleEngine;

    JCDoodleImpl(JCDoodleCallback callback, DoodleEngine doodleEngine) {
        mDoodleCallback = callback;
        mDoodleEngine = doodleEngine;
    }

    @Override
    protected void destroyObj() {
        mDoodleCallback = null;
    }

    @Override
    public void bindDoodleInteractor(JCDoodleInteractor interactor) {
        mDoodleInteractorRef = new WeakReference<>(interactor);
    }

    @Override
    public void generateDoodleAction(JCDoodleAction action) {
        // 生成白板操作
        mDoodleCallback.onDoodleActionGenerated(action);
    }

    @Override
    public String stringFromDoodleAction(JCDoodleAction action) {
        if (action == null) {
            return null;
        }
        // 获取singleTag所需信息
        int actionType = action.getActionType();
        // 0xff is treated as the unset action type, so the caller must choose a real type before
        // serializing.
        if (actionType == 0xff) {
            throw new RuntimeException("please set actionType and other parameters first!");
        }
        // 信息提体 json结构
        JSONObject actionInfo = new JSONObject();
        // 构造JSONObject并添加单类型字段
        try {
            actionInfo.put("MtcDoodleActionTypeKey", actionType);
            //不为空，我们才添加
            if (!TextUtils.isEmpty(action.getUserId())) {
                actionInfo.put("MtcDoodleUserUriKey", action.getUserId());
            }
            actionInfo.put("MtcDoodlePageIdKey", action.getPageId());

            // 添加所有白板type都需要携带的字段
            JSONObject brush = new JSONObject();
            // Color 0 and widths of 0 or less are left out; doodleActionFromString reads a missing
            // key as 0.
            if (action.getPaintColor() != 0) {
                brush.put("MtcDoodleColorKey", action.getPaintColor());
            }
            if (action.getPaintStrokeWidth() > 0) {
                brush.put("MtcDoodleWidthKey", action.getPaintStrokeWidth());
            }
            actionInfo.put("MtcDoodleBrushKey", brush);
            // 字段附加
            JSONObject actionContent = new JSONObject();
            // 贴图类型携带贴图内容，其他类型携带非空的userDefine
            if (actionType == 262) {
                JSONObject content = new JSONObject();
                content.put("emoji_unicode", action.getStickerUnicode());
                content.put("name", action.getStickerName());
                content.put("x", action.getStickerX());
                content.put("y", action.getStickerY());
                content.put("width", action.getStickerWidth());
                content.put("height", action.getStickerHeight());
                content.put("rotate", action.getStickerRotate());
                actionContent.put("sticker_content", content.toString());
                actionContent.put("sticker_user_define", action.getUserDefine());
                actionInfo.put("MtcDoodleContentKey", actionContent.toString());
            } else if (!TextUtils.isEmpty(action.getUserDefine())) {
                actionInfo.put("MtcDoodleContentKey", action.getUserDefine());
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and serialization continues with whatever keys were
            // added before it.
            e.printStackTrace();
        }
        // 把JSONObject转化为string便于拼接，但是必定是json的string
        String jsonInfo = actionInfo.toString();
        // 构件一个Action
        long actionHandler = mDoodleEngine.createAction();
        // 设置actionInfo
        mDoodleEngine.setActionParms(actionHandler, jsonInfo);
        // 添加路径点
        List<List<String>> actionPath = action.getIntervalPointList();
        if (actionPath != null && !actionPath.isEmpty()) {
            // Each point is a list of strings ordered type, x, y. x and y are parsed as floats and
            // type as an integer, and a non-numeric entry throws NumberFormatException out of this
            // method.
            for (List<String> point : actionPath) {
                // point: 0 类型, 1 x, 2 y
                mDoodleEngine.addActionPosition(
                        actionHandler, Float.valueOf(point.get(1)),
                        Float.valueOf(point.get(2)), Integer.valueOf(point.get(0)));
            }
        }
        // 最终确定生成string，底层按照固定结构进行拼装
        String actionString = mDoodleEngine.printAction(actionHandler);
        // 有生成就必定有释放
        Log.d("Doodle", "stringFromDoodleAction: " + actionString +
                " parms:" + actionInfo.toString());
        // Every handle from createAction is released here, after the printed string has been taken
        // and logged.
        mDoodleEngine.deleteAction(actionHandler);
        return actionString;
    }

    @Override
    public JCDoodleAction doodleActionFromString(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        try {
            // A missing action type, page id or brush object throws JSONException, which is caught
            // below and makes the method return null.
            long actionHandler = mDoodleEngine.parseAction(msg);
            String rawInfo = mDoodleEngine.getActionParms(actionHandler);
            JSONObject jsonObject = (JSONObject) new JSONTokener(rawInfo).nextValue();
            Log.d("Doodle", "stringFromDoodleAction: " + msg + " actionInfo:" + rawInfo);
            // info
            int actionType = jsonObject.getInt("MtcDoodleActionTypeKey");

            JCDoodleAction.Builder builder = new JCDoodleAction.Builder(actionType);
            // base info
            builder.pageId(jsonObject.getInt("MtcDoodlePageIdKey"));
            // stringFromDoodleAction leaves the user key out when the user id is empty.
            builder.userId(jsonObject.optString("MtcDoodleUserUriKey"));
            // brush info
            JSONObject brush = jsonObject.getJSONObject("MtcDoodleBrushKey");
            builder.paintStrokeWidth((float) brush.optDouble("MtcDoodleWidthKey", 0));
            builder.paintColor(brush.optInt("MtcDoodleColorKey"));
            // action info
            switch (actionType) {
                // Types 260 and 261 carry their points in the engine's path, not in the JSON. The
                // path is read back as an array of type, x, y string triples, in the order
                // addActionPoint takes them.
                case 260:
                case 261:
                    JSONArray pointArray = new JSONArray(mDoodleEngine.getActionPath(actionHandler));
                    for (int i = 0; i < pointArray.length(); i++) {
                        JSONArray point = (JSONArray) pointArray.get(i);
                        // String 0:type x y
                        builder.addActionPoint(point.getString(0), point.getString(1), point.getString(2));
                    }
                    break;
                case 262:
                    // An empty content string leaves all sticker fields at the builder's defaults.
                    String contentStr = jsonObject.optString("MtcDoodleContentKey");
                    // 内容不为空时解析贴图字段
                    if (!TextUtils.isEmpty(contentStr)) {
                        JSONObject content = (JSONObject) new JSONTokener(contentStr).nextValue();
                        JSONObject stickerContent = (JSONObject) new JSONTokener(content.optString("sticker_content")).nextValue();
                        builder.stickerUnicode(stickerContent.optString("emoji_unicode"));
                        builder.stickerName(stickerContent.optString("name"));
                        builder.stickerX(Float.valueOf(stickerContent.optString("x")));
                        builder.stickerY(Float.valueOf(stickerContent.optString("y")));
                        builder.stickerWidth(Float.valueOf(stickerContent.optString("width")));
                        builder.stickerHeight(Float.valueOf(stickerContent.optString("height")));
                        builder.stickerRotate(stickerContent.optInt("rotate"));
                        // 用户自定义扩展字段
                        builder.userDefine(content.optString("sticker_user_define"));
                    }
                    break;
                default:
                    // For every other type the content string, or an empty string when the key is
                    // absent, becomes userDefine directly.
                    builder.userDefine(jsonObject.optString("MtcDoodleContentKey"));
                    break;
            }
            // The handle is freed before the builder runs and before the interactor is called
            // back.
            mDoodleEngine.deleteAction(actionHandler);
            JCDoodleAction action = builder.build();
            // 回调给交互者
            JCDoodleInteractor doodleInteractor = getDoodleInteractor();
            // The interactor is told only when one is bound and still reachable; the action is
            // returned either way.
            if (doodleInteractor != null) {
                doodleInteractor.onDoodleReceived(action);
            }
            return action;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private JCDoodleInteractor getDoodleInteractor() {
        return mDoodleInteractorRef != null ? mDoodleInteractorRef.get() : null;
    }
}
