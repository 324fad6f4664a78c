// Stand-in for the Solveren IM SDK entry class com.solveren.im.SEIMSdk (a vendor SDK not available here).
// It speaks to the IM server of the stand-in server: POST http://<host>:<port>/im with the app's JSON envelope and
// the user's access token as password. Login, sending (a picture, voice or file message's cmBody is a local file,
// uploaded with the message) and, while logged in, fetching new messages every half second for the listeners.
package com.solveren.im;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solveren.im.entry.SEIMMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SEIMSdk {

    public interface OnMessageListener {
        /** Called on the SDK's thread with the messages that arrived since the last call. */
        void onMessages(List<SEIMMessage> messages);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final List<OnMessageListener> listeners = new CopyOnWriteArrayList<OnMessageListener>();
    private static String url;
    private static volatile String user;
    private static volatile String token;

    /** Starts the SDK afresh: no user, no listeners. */
    public static synchronized void init(Context context, String imHost, int imPort) {
        url = "http://" + imHost + ":" + imPort + "/im";
        listeners.clear();
        logout();
    }

    /** Logs the user in with the access token of the app's login; true on success. */
    public static synchronized boolean login(String userName, String password) {
        if (url == null || userName == null || userName.length() == 0) {
            return false;
        }
        try {
            call("imBizAction.login", password, MAPPER.createObjectNode().put("user", userName));
        } catch (IOException e) {
            return false;
        }
        user = userName;
        token = password;
        final String session = password;
        new Thread(new Runnable() {
            public void run() {
                while (session != null && session.equals(token)) {
                    try {
                        JsonNode data = call("imBizAction.receive", session, MAPPER.createObjectNode());
                        List<SEIMMessage> list = new ArrayList<SEIMMessage>();
                        for (JsonNode m : data) {
                            list.add(MAPPER.treeToValue(m, SEIMMessage.class));
                        }
                        if (!list.isEmpty() && session.equals(token)) {
                            for (OnMessageListener l : listeners) {
                                l.onMessages(list);
                            }
                        }
                        Thread.sleep(500);
                    } catch (IOException | InterruptedException e) {
                        if (session.equals(token)) {
                            logout();
                        }
                    }
                }
            }
        }, "SEIMSdk-receive").start();
        return true;
    }

    public static synchronized void logout() {
        user = null;
        token = null;
    }

    public static synchronized boolean isAuthenticated() {
        return user != null;
    }

    public static void addMessageListener(OnMessageListener l) {
        listeners.add(l);
    }

    public static void removeMessageListener(OnMessageListener l) {
        listeners.remove(l);
    }

    /** Sends the message to msg.cmUserJid; the seat comes from the "seatName" of msg.text. */
    public static boolean sendMessage(SEIMMessage msg) {
        try {
            ObjectNode p = MAPPER.createObjectNode().put("to", msg.cmUserJid).put("cmType", msg.cmType).put("cmBody", msg.cmBody)
                    .put("seatName", MAPPER.readTree(msg.text).path("seatName").asText());
            if (msg.cmType != 1) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = new FileInputStream(msg.cmBody);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                p.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            }
            msg.cmBody = call("imBizAction.send", token, p).path("cmBody").asText();
            msg.send = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static JsonNode call(String method, String accessToken, ObjectNode params) throws IOException {
        ObjectNode env = MAPPER.createObjectNode().put("method", method).put("accessToken", accessToken);
        env.set("params", params);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = c.getOutputStream();
        out.write(MAPPER.writeValueAsBytes(env));
        out.close();
        JsonNode answer = MAPPER.readTree(c.getInputStream());
        if (!"0".equals(answer.path("status").asText())) {
            throw new IOException(answer.path("message").asText());
        }
        return answer.path("data");
    }
}
