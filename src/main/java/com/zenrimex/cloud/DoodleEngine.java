package com.zenrimex.cloud;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds doodle actions by handle: each has its params JSON and its path points. printAction
 * writes one as a JSON string and parseAction reads such a string into a new handle.
 */
class DoodleEngine {

    private static final String PARMS = "parms";
    private static final String PATH = "path";

    private static class Action {
        String parms = "";
        JSONArray path = new JSONArray();
    }

    private Map<Long, Action> mActions = new HashMap<Long, Action>();
    private long mLastHandle;

    /**
     * Handles start at 1 and are never reused; parseAction draws from the same counter.
     */
    long createAction() {
        mActions.put(++mLastHandle, new Action());
        return mLastHandle;
    }

    void setActionParms(long action, String jsonInfo) {
        // An unknown handle makes get return null, so this and the other per-handle reads throw
        // NullPointerException.
        mActions.get(action).parms = jsonInfo;
    }

    /**
     * A point is kept as [type, x, y].
     */
    void addActionPosition(long action, float x, float y, int type) {
        // For example type 0 at x 1.5, y 2.5 appends [0,1.5,2.5].
        JSONArray point = new JSONArray();
        point.put(type);
        point.put(Float.valueOf(x));
        point.put(Float.valueOf(y));
        mActions.get(action).path.put(point);
    }

    String printAction(long action) {
        Action a = mActions.get(action);
        // parms is quoted as a JSON string while path is written as an array, e.g.
        // {"parms":"{\"a\":1}","path":[[0,1.5,2.5]]}.
        return "{\"" + PARMS + "\":" + JSONObject.quote(a.parms) + ",\"" + PATH + "\":" + a.path + "}";
    }

    void deleteAction(long action) {
        // Removing an unknown handle does nothing.
        mActions.remove(action);
    }

    long parseAction(String msg) throws JSONException {
        JSONObject json = new JSONObject(msg);
        Action a = new Action();
        // A missing parms or path throws JSONException before a handle is taken.
        a.parms = json.getString(PARMS);
        a.path = json.getJSONArray(PATH);
        mActions.put(++mLastHandle, a);
        return mLastHandle;
    }

    String getActionParms(long action) {
        return mActions.get(action).parms;
    }

    /**
     * A JSON array of [type, x, y] arrays.
     */
    String getActionPath(long action) {
        return mActions.get(action).path.toString();
    }
}
