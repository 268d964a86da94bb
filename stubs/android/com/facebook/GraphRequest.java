// Stand-in for the Facebook SDK's GraphRequest: /me answers with the token's user
// ({id, name, email}, as the "fields" parameter asks); only the members this app calls.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /**
     * Runs the request on the calling thread and hands the answer to the callback. Without a
     * token the object is null. As with the Graph API, the id always comes back, name and email
     * only when asked for and known, and email only with the "email" permission.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse();
        JSONObject object = null;
        if (accessToken != null) {
            String fields = parameters.getString("fields", "id,name");
            try {
                object = new JSONObject();
                object.put("id", accessToken.getUserId());
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    if (name.equals("name") && !isEmpty(accessToken.getUserName())) {
                        object.put("name", accessToken.getUserName());
                    } else if (name.equals("email") && !isEmpty(accessToken.getUserEmail())
                            && accessToken.getPermissions().contains("email")) {
                        object.put("email", accessToken.getUserEmail());
                    }
                }
            } catch (JSONException e) {
                object = null;
            }
        }
        if (callback != null) {
            callback.onCompleted(object, response);
        }
        return response;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
