package com.ralmevio.velnotia.api.managers;

import org.json.JSONObject;

/**
 * Called when a download ends, with its url, file and result.
 */
public interface AsyncResponse {

    void processFinish(JSONObject result);
}
