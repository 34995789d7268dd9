/*
 * Holds one notification read from a JSON object with id, title, body and url; toString prints
 * them one per line.
 */
package com.mimerel.wittyninja;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    int id;
    String title;
    String body;
    String url;

    public Notification(JSONObject input) {
        // A missing key stops reading, leaving later fields null (id 0); NotificationService
        // checks url for this.
        try {
            id = input.getInt("id");
            title = input.getString("title");
            body = input.getString("body");
            url = input.getString("url");
        } catch (JSONException e) {

        }
    }

    @Override
    public String toString() {
        return "id: " + id + "\ntitle: " + title + "\nbody: " + body + "\nurl: " + url + "\n";
    }
}
