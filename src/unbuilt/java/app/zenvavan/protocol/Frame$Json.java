package app.zenvavan.protocol;

import app.zenvavan.android.Frame;

import org.json.JSONObject;

/**
 * Frame variant that carries one JSON object message, held by reference.
 */
public final class Frame$Json extends Frame {
    public final JSONObject message;

    public Frame$Json(JSONObject message) {
        this.message = message;
    }
}
