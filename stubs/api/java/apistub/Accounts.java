// Stand-in for the app's backend API (not the real server), used by tests and the local start:
// what clients create while it runs (API key pairs, accounts, sessions, alerts, saved items, push
// tokens, device pings) and the server commands queued for the next ping.
package apistub;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
    static final class User {
        String id;
        String email;
        String password;
        String username;
        String name;
        int newsletterCampaigns;
        /** Alert records in the shape the app reads: alert_id, category_id, store_id, keyword, send_to_*. */
        final List<JSONObject> alerts = new ArrayList<>();
        /** Item key ("offer/<id>", "feature/<id>") to the time it was saved, in seconds. */
        final Map<String, Long> saved = new LinkedHashMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    /** Public key to secret key of every key pair handed out by register. */
    final Map<String, String> secrets = new HashMap<>();
    /** Public key to the user logged in with it. */
    final Map<String, User> sessions = new HashMap<>();
    /** Public key to the parameters of its last ping. */
    final Map<String, Map<String, String>> devices = new HashMap<>();
    /** Public key to the push token sent with notify. */
    final Map<String, String> pushTokens = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final Deque<JSONObject> commands = new ArrayDeque<>();
    private int nextUserId = 1001;
    private int nextAlertId = 5001;

    Accounts(JSONArray seed, long now) throws JSONException {
        for (int i = 0; seed != null && i < seed.length(); i++) {
            JSONObject u = seed.getJSONObject(i);
            User user = new User();
            user.id = u.getString("user_id");
            user.email = u.getString("email");
            user.password = u.getString("password");
            user.username = u.optString("username");
            user.name = u.optString("name");
            JSONArray alerts = u.optJSONArray("alerts");
            for (int j = 0; alerts != null && j < alerts.length(); j++) {
                user.alerts.add(new JSONObject(alerts.getJSONObject(j).toString()));
                nextAlertId = Math.max(nextAlertId, alerts.getJSONObject(j).getInt("alert_id") + 1);
            }
            JSONArray saved = u.optJSONArray("saved");
            for (int j = 0; saved != null && j < saved.length(); j++) {
                user.saved.put(saved.getString(j), now - 3600L * (j + 1));
            }
            nextUserId = Math.max(nextUserId, Integer.parseInt(user.id) + 1);
            users.add(user);
        }
    }

    /** A fresh key pair: {public, secret}. */
    String[] newKey() {
        String[] pair = {hex(16), hex(20)};
        secrets.put(pair[0], pair[1]);
        return pair;
    }

    void dropKey(String key) {
        secrets.remove(key);
        sessions.remove(key);
        devices.remove(key);
        pushTokens.remove(key);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return ApiServer.hex(b);
    }

    User byEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    User byUsername(String username) {
        for (User u : users) {
            if (!u.username.isEmpty() && u.username.equalsIgnoreCase(username.trim())) return u;
        }
        return null;
    }

    User create(String email, String password, String username, String name) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.email = email.trim();
        u.password = password;
        u.username = username.trim();
        u.name = name;
        users.add(u);
        return u;
    }

    int nextAlertId() {
        return nextAlertId++;
    }

    /** {"user":{email, username, name, user_id (string), alerts[]}} as UserSession reads it. */
    static JSONObject userJson(User u) throws JSONException {
        JSONArray alerts = new JSONArray();
        for (JSONObject a : u.alerts) {
            alerts.put(new JSONObject(a.toString()));
        }
        return new JSONObject().put("user", new JSONObject().put("email", u.email).put("username", u.username)
                .put("name", u.name).put("user_id", u.id).put("alerts", alerts));
    }
}
