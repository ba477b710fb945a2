package net.torvibex.android.api;

import com.google.gson.JsonObject;

/**
 * APIListener
 *
 * Receives the result of an API call on the main thread.
 *
 */

public interface APIListener
{

    /**
     * Called with the "response" object of a successful reply.
     * @param response Response object.
     */
    void onResponse(JsonObject response);

    /**
     * Called with the "error" object of a failed reply, or code 100 when no readable reply came.
     * @param errorCode Error code.
     * @param message Error message.
     * @param id Id carried by the error, 0 when none.
     * @param error Error object, null for code 100.
     */
    void onError(int errorCode, String message, Long id, JsonObject error);

}
