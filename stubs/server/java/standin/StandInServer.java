// Stand-in for the app's own servers (main API, CRM API, uploads, files, shop pages, weather), which cannot be
// reached here. One JDK HTTP server on 127.0.0.1; data comes from seed.json and is kept in memory; every answer
// is computed from that data and the request.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StandInServer {

    /** A failed call: answered as {"status": status, "message": message, "data": null}. */
    static class Fail extends RuntimeException {
        final String status;

        Fail(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One API request: the envelope plus the account its access token belongs to. */
    static class Call {
        String method;
        ObjectNode p;
        String token;
        String session;
        String account;

        String str(String key) {
            JsonNode n = p.get(key);
            return n == null || n.isNull() ? null : n.asText();
        }

        String need(String key) {
            String v = str(key);
            if (v == null || v.isEmpty()) {
                throw new Fail("-1", "缺少参数 " + key);
            }
            return v;
        }

        int num(String key, int def) {
            String v = str(key);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail("-1", "参数格式错误 " + key);
            }
        }
    }

    interface Api {
        Object call(Call c);
    }

    final ObjectMapper om = new ObjectMapper();
    final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
    final long started = System.currentTimeMillis();
    final Random random = new Random();
    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final String base;
    final ObjectNode db;

    final Map<String, Api> methods = new HashMap<String, Api>();
    final Set<String> open = new HashSet<String>();
    final Map<String, String> tokenAccount = new HashMap<String, String>();
    final Map<String, String> currentToken = new HashMap<String, String>();
    final Map<String, String> sessionAccount = new HashMap<String, String>();
    final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, String> lastCodes = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();
    int counter = 1000;

    private StandInServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        db = om.createObjectNode();
        reset();
        Calls.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Puts the data back as the seed has it and forgets every login and code. */
    public synchronized void reset() throws IOException {
        db.removeAll();
        db.setAll((ObjectNode) om.readTree(seed()));
        for (JsonNode a : db.withArray("accounts")) {
            ((ObjectNode) a).put("CPwd", md5(a.get("password").asText()));
        }
        tokenAccount.clear();
        currentToken.clear();
        sessionAccount.clear();
        codes.clear();
        lastCodes.clear();
    }

    /** Ends an agent's service-side session, as the CRM does when the agent is signed out there. */
    public synchronized void endAgentSession(String account) {
        ObjectNode agent = find("agents", "account", account);
        if (agent != null) {
            agent.put("ended", true);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : "18080"));
    }

    /** Test hook: the last verification code sent to this phone number, null when none. */
    public synchronized String lastValidateCode(String phone) {
        return lastCodes.get(phone);
    }

    private static byte[] seed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            return Files.readAllBytes(new File("stubs/server/seed.json").toPath());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] body = read(ex.getRequestBody());
        if (post && (path.equals("/api") || path.equals("/crm") || path.equals("/im"))) {
            sendJson(ex, envelope(body, path.equals("/crm")));
        } else if (path.equals("/crm/long")) {
            send(ex, 200, "text/plain", ChatCalls.waitForMessages(this, query.get("adminId")).getBytes(StandardCharsets.UTF_8));
        } else if (post && path.startsWith("/upload/") || post && path.equals("/crm/upload")) {
            sendJson(ex, upload(path, query, body));
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            String name = path.substring(7);
            send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", files.get(name));
        } else if (path.startsWith("/files/") && path.endsWith(".png") && picture(path.substring(7, path.length() - 4))) {
            send(ex, 200, "image/png", png(path.substring(7, path.length() - 4)));
        } else if (path.startsWith("/shop/")) {
            sendHtml(ex, shopPage(query));
        } else if (path.equals("/manage/index.php")) {
            sendHtml(ex, facilitatorPage());
        } else if (path.equals("/wtr-v2/weather")) {
            JsonNode w = weather(query.get("cityId"));
            send(ex, w == null ? 404 : 200, "application/json; charset=utf-8", om.writeValueAsBytes(w));
        } else {
            String news = newsPage(path.substring(1));
            if (news != null) {
                sendHtml(ex, news);
            } else {
                send(ex, 404, "text/plain", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void sendHtml(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void sendJson(HttpExchange ex, JsonNode answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", om.writeValueAsBytes(answer));
    }

    private ObjectNode answer(String status, String message, Object data) {
        ObjectNode a = om.createObjectNode();
        a.put("status", status);
        a.put("message", message);
        a.set("data", data == null ? null : om.valueToTree(data));
        return a;
    }

    /** The POST /api and /crm envelope: {"method", "appId", "appKey", "accessToken", "sessionId", "params"}. */
    private synchronized ObjectNode envelope(byte[] body, boolean crm) {
        Call c = new Call();
        try {
            JsonNode env = om.readTree(body);
            c.method = env.path("method").asText("");
            c.p = env.get("params") instanceof ObjectNode ? (ObjectNode) env.get("params") : om.createObjectNode();
            c.token = env.hasNonNull("accessToken") ? env.get("accessToken").asText() : null;
            c.session = env.hasNonNull("sessionId") ? env.get("sessionId").asText() : null;
            if (crm && !"app".equals(env.path("from").asText())) {
                throw new Fail("-1", "from 必须为 app");
            }
            Api api = methods.get((crm ? "crm:" : "") + c.method);
            if (api == null) {
                throw new Fail("-1", "未知的方法 " + c.method);
            }
            c.account = c.token == null ? null : tokenAccount.get(c.token);
            if (c.account != null && !c.token.equals(currentToken.get(c.account))) {
                c.account = open.contains((crm ? "crm:" : "") + c.method) ? null : c.account;
            }
            if (!open.contains((crm ? "crm:" : "") + c.method)) {
                if (c.account == null) {
                    throw new Fail("-1", "请先登录");
                }
                if (!c.token.equals(currentToken.get(c.account))) {
                    throw new Fail("1005", "您的账号已在其他设备登录");
                }
            }
            Object data = api.call(c);
            System.out.println("[stand-in] " + (crm ? "crm " : "") + c.method + " -> 0");
            return answer("0", "成功", data);
        } catch (Fail f) {
            System.out.println("[stand-in] " + (crm ? "crm " : "") + c.method + " -> " + f.status + " " + f.getMessage());
            return answer(f.status, f.getMessage(), null);
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand-in] " + c.method + " -> -1 " + e);
            return answer("-1", "请求无法处理: " + e, null);
        }
    }

    /** Avatar (?account=), share picture and CRM uploads: the JPEG body is kept and served under /files/. */
    private synchronized ObjectNode upload(String path, Map<String, String> query, byte[] body) {
        if (body.length < 3 || (body[0] & 0xff) != 0xff || (body[1] & 0xff) != 0xd8) {
            return answer("-1", "上传的不是 JPEG 图片", null);
        }
        ObjectNode data = om.createObjectNode();
        if (path.equals("/upload/avatar")) {
            ObjectNode acc = account(query.get("account"));
            if (acc == null) {
                return answer("-1", "用户不存在", null);
            }
            acc.put("CImgUrl", keep("avatar", body));
            data.put("CImgUrl", acc.get("CImgUrl").asText());
        } else {
            data.put("CImgUrl", keep(path.startsWith("/crm") ? "crm" : "share", body));
        }
        return answer("0", "成功", data);
    }

    String keep(String prefix, byte[] jpeg) {
        String name = prefix + "_" + (++counter) + ".jpg";
        files.put(name, jpeg);
        return base + "/files/" + name;
    }

    /** The seed's pictures: the splash icon and the banners. */
    private synchronized boolean picture(String name) {
        return name.equals("splash_" + db.path("splashIcon").path("id").asText()) || find("banners", "imgUrl", name) != null;
    }

    /** A seed picture: a small solid PNG whose colour follows its name. */
    private byte[] png(String id) throws IOException {
        BufferedImage img = new BufferedImage(48, 80, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(id.hashCode() & 0xffffff);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The shop's pages: one small page whose heading follows "act" and which uses the ynwlNative bridge. */
    private synchronized String shopPage(Map<String, String> q) {
        String who = q.get("sessionID") == null ? null : sessionAccount.get(q.get("sessionID"));
        ObjectNode acc = who == null ? null : account(who);
        String act = q.containsKey("act") ? q.get("act") : "index";
        String heading = "search".equals(act) ? "搜索：" + q.getOrDefault("keyword", "") : "cart".equals(act) ? "购物车"
                : "member_order".equals(act) ? "我的订单" : "member".equals(act) ? "收货地址" : "首页";
        return page("商城", "<h1>" + html(heading) + "</h1>\n"
                + "<p id=\"user\">" + (acc == null ? "未登录" : "欢迎，" + html(acc.path("CNickName").asText())) + "</p>\n"
                + "<button id=\"login\" onclick=\"ynwlNative.getLoginInfo()\">登录</button>\n"
                + "<button id=\"hello\" onclick=\"ynwlNative.toast('欢迎光临商城')\">提示</button>\n"
                + "<button id=\"version\" onclick=\"ynwlNative.getAppVersion()\">版本</button>\n"
                + "<button id=\"shot\" onclick=\"ynwlNative.screenShot()\">截图</button>\n"
                + "<button id=\"share\" onclick=\"ynwlNative.shareToSocial('web', 'weixin', '商城', '欢迎光临商城', '" + base + "/files/splash_" + db.path("splashIcon").path("id").asText() + ".png', location.href)\">分享</button>\n"
                + "<p id=\"result\"></p>\n"
                + "<script>function callbackNative(ok, name, data) {"
                + " document.getElementById('result').innerText = name + ':' + ok + ':' + data;"
                + " if (name == 'onBackKeyDown') { ynwlNative.goBack(''); }"
                + " if (name == 'getLoginInfo' && ok) { location.href = '/shop/index.php?app=yes&act=" + html(act)
                + "&sessionID=' + encodeURIComponent(data); } }</script>\n");
    }

    /** The business outlets' login page (Const FACILITATOR): a login form and the outlets the data holds. */
    private synchronized String facilitatorPage() {
        StringBuilder sb = new StringBuilder("<h1>商业网点登录</h1>\n<form method=\"post\" action=\"/manage/index.php?act=login&amp;op=login\">"
                + "<input name=\"user_name\" placeholder=\"账号\"><input name=\"password\" type=\"password\" placeholder=\"密码\">"
                + "<button id=\"login\">登录</button></form>\n<ul>\n");
        for (JsonNode st : table("stations")) {
            sb.append("<li>").append(html(st.get("name").asText())).append("：").append(html(st.get("address").asText())).append("</li>\n");
        }
        return page("商业网点", sb.append("</ul>\n").toString());
    }

    /** An official news article at its nUrl (the app opens it under the main API's host), null when none. */
    private synchronized String newsPage(String nUrl) {
        ObjectNode n = find("news", "nUrl", nUrl);
        return n == null ? null : page(n.get("nTitle").asText(), "<h1>" + html(n.get("nTitle").asText()) + "</h1>\n<p id=\"time\">"
                + time.format(ago(n.get("ago"))) + "</p>\n<p>" + html(n.get("content").asText()) + "</p>\n");
    }

    /** A whole HTML page around the body. */
    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>\n"
                + body + "</body></html>\n";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The weather service's answer for a city: today's date and the seed's five-day forecast. */
    private synchronized JsonNode weather(String cityId) {
        JsonNode city = db.path("weather").get(String.valueOf(cityId));
        if (city == null) {
            return null;
        }
        ObjectNode forecast = om.createObjectNode();
        forecast.put("city", city.get("city").asText());
        forecast.put("date_y", new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
        for (int i = 0; i < 5; i++) {
            JsonNode d = city.get("days").get(i % city.get("days").size());
            forecast.put("temp" + (i + 1), d.get("temp").asText());
            forecast.put("wind" + (i + 1), d.get("wind").asText());
            forecast.put("weather" + (i + 1), d.get("weather").asText());
            forecast.put("img_title" + (i * 2 + 1), d.get("weather").asText());
        }
        ObjectNode w = om.createObjectNode();
        w.set("forecast", forecast);
        w.set("realtime", om.createObjectNode().put("temp", city.get("realtime").asText()));
        w.set("aqi", om.createObjectNode().put("aqi", city.get("aqi").asInt()));
        return w;
    }

    // ---------------------------------------------------------------- data helpers

    ArrayNode table(String name) {
        return db.withArray(name);
    }

    ObjectNode find(String table, String key, String value) {
        for (JsonNode n : table(table)) {
            if (value != null && value.equals(n.path(key).asText(null))) {
                return (ObjectNode) n;
            }
        }
        return null;
    }

    List<ObjectNode> all(String table, String key, String value) {
        List<ObjectNode> list = new ArrayList<ObjectNode>();
        for (JsonNode n : table(table)) {
            if (value == null || value.equals(n.path(key).asText(null))) {
                list.add((ObjectNode) n);
            }
        }
        return list;
    }

    /** Removes the rows the test picks; true when any was removed. */
    boolean removeIf(String table, Predicate<JsonNode> test) {
        boolean removed = false;
        for (int i = table(table).size() - 1; i >= 0; i--) {
            if (test.test(table(table).get(i))) {
                table(table).remove(i);
                removed = true;
            }
        }
        return removed;
    }

    ObjectNode account(String id) {
        return find("accounts", "CUserId", id);
    }

    ObjectNode device(String id) {
        ObjectNode d = find("devices", "CDevCde", id);
        if (d == null) {
            throw new Fail("-1", "设备不存在");
        }
        return d;
    }

    /** The binding of a user to a device, null when none. */
    ObjectNode binding(String user, String dev) {
        for (ObjectNode b : all("bindings", "CDevCde", dev)) {
            if (b.get("CUserId").asText().equals(user)) {
                return b;
            }
        }
        return null;
    }

    ObjectNode mustBind(String user, String dev) {
        device(dev);
        ObjectNode b = binding(user, dev);
        if (b == null) {
            throw new Fail("-1", "您未绑定该设备");
        }
        return b;
    }

    String owner(String dev) {
        for (ObjectNode b : all("bindings", "CDevCde", dev)) {
            if (b.get("CRole").asInt() == 1) {
                return b.get("CUserId").asText();
            }
        }
        return null;
    }

    ObjectNode valueText(Object value, String text) {
        return om.createObjectNode().put("value", String.valueOf(value)).put("text", text);
    }

    ObjectNode role(int role) {
        return valueText(role, role == 1 ? "车主" : role == 2 ? "司机" : role == 3 ? "管理员" : "其他");
    }

    /** {value, text} from one of the seed's option lists (carTypes, carLengths). */
    ObjectNode option(String list, String value) {
        ObjectNode o = find(list, "value", value);
        return valueText(value == null ? "" : value, o == null ? "" : o.get("text").asText());
    }

    /**
     * A track point's or message's time: minutes before the server started, drawn in proportionally when the
     * server started in the first 12 hours of its day, so that a day's track stays on that day.
     */
    Date trackTime(JsonNode minutes) {
        double share = Math.min(1, (started - midnight(new Date(started)).getTimeInMillis() - 60000L) / (12 * 3600000.0));
        return new Date(started - (long) (minutes.asLong() * 60000L * share));
    }

    static java.util.Calendar midnight(Date d) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(d);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c;
    }

    /** A trip's day: its "day" is days before the server started. */
    Date tripDay(JsonNode trip) {
        java.util.Calendar day = midnight(new Date(started));
        day.add(java.util.Calendar.DATE, -trip.get("day").asInt());
        return day.getTime();
    }

    /** The device's trips whose day lies in [from, to]. */
    List<JsonNode> trips(String dev, Date from, Date to) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode t : device(dev).withArray("trips")) {
            Date when = tripDay(t);
            if (!when.before(from) && !when.after(to)) {
                list.add(t);
            }
        }
        return list;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A time the seed gives as minutes before the server started. */
    Date ago(JsonNode minutes) {
        return new Date(started - minutes.asLong() * 60000L);
    }

    Date date(Call c, String key) {
        JsonNode n = c.p.get(key);
        if (n == null || n.isNull()) {
            throw new Fail("-1", "缺少参数 " + key);
        }
        if (n.isNumber()) {
            return new Date(n.asLong());
        }
        try {
            return (n.asText().length() > 10 ? time : day).parse(n.asText());
        } catch (ParseException e) {
            throw new Fail("-1", "日期格式错误 " + key);
        }
    }

    String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
