// Part of the stand-in for the app's own servers: the API methods, each computed from the in-memory data
// (seed.json) and the request. Status "0" success, "1001"/"1002" wrong credentials, "1005" kicked out,
// "2008" device already has an owner, "2021" platform account not bound, "-1" any other failure.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer.Api;
import standin.StandInServer.Call;
import standin.StandInServer.Fail;

/**
 * Registers API handlers by method name: each reads request fields from a Call, reads and changes
 * the server's in-memory tables (accounts, bindings, devices, applies, notifications, agents,
 * seats), and returns a JSON node or throws Fail with a status code and message. register builds
 * one instance, runs its handler groups in order, then registers the other call groups. on stores
 * each handler in s.methods and, when open is true, also adds its name to s.open. Most non-open
 * handlers tie the request to the caller's own account through self, mustBind or an owner check.
 * Login issues a new token and session and drops the account's earlier sessions. Messages added by
 * notify reach each user once, through queryNotification, which marks them in a delivered map.
 */
final class Calls {

    private static final String T = "telematicsBizAction.";

    private final StandInServer s;

    private Calls(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        Calls c = new Calls(s);
        c.account();
        c.cars();
        c.location();
        c.data();
        c.crm();
        ObdCalls.register(s);
        ChatCalls.register(s);
        StationCalls.register(s);
        CarCareCalls.register(s);
    }

    private void on(String method, boolean open, Api api) {
        s.methods.put(method, api);
        if (open) {
            s.open.add(method);
        }
    }

    private ObjectNode obj() {
        return s.om.createObjectNode();
    }

    private ArrayNode arr() {
        return s.om.createArrayNode();
    }

    /** The request's CUserId must be the caller's own account. */
    private String self(Call c) {
        String id = c.need("CUserId");
        if (!id.equals(c.account)) {
            throw new Fail("-1", "无权操作其他用户");
        }
        return id;
    }

    private ObjectNode user(String id) {
        ObjectNode a = s.account(id);
        if (a == null) {
            throw new Fail("-1", "用户不存在");
        }
        return a;
    }

    private ObjectNode authBinding(int authType, String openId) {
        for (ObjectNode b : s.all("authBindings", "openId", openId)) {
            if (b.get("authType").asInt() == authType) {
                return b;
            }
        }
        return null;
    }

    /** Binds the request's platform identity to the account, unless it is bound to another one. */
    private void bindAuth(Call c, int authType, String id) {
        ObjectNode b = authBinding(authType, c.str("openId"));
        if (b != null && !b.get("CUserId").asText().equals(id)) {
            throw new Fail("-1", "该第三方账号已绑定其他手机号");
        }
        if (b == null) {
            s.table("authBindings").add(obj().put("authType", authType).put("openId", c.str("openId"))
                    .put("wechatOpenId", c.str("wechatOpenId")).put("CUserId", id));
        }
    }

    /** Checks and uses up the code sent to this phone in this code session. */
    private void useCode(Call c, String phone, boolean consume) {
        String session = c.str("sessionId") != null ? c.str("sessionId") : c.session;
        String key = phone + "|" + session;
        String code = s.codes.get(key);
        if (code == null || !code.equals(c.str("CValidCde"))) {
            throw new Fail("-1", "验证码错误");
        }
        if (consume) {
            s.codes.remove(key);
        }
    }

    // ---------------------------------------------------------------- account

    private void account() {
        on(T + "login", true, c -> {
            ObjectNode acc;
            int authType = c.num("authType", 0);
            if (authType != 0 && c.str("CUserId") == null) {
                ObjectNode b = authBinding(authType, c.need("openId"));
                if (b == null) {
                    throw new Fail("2021", "该第三方账号未绑定手机号");
                }
                acc = s.account(b.get("CUserId").asText());
            } else {
                acc = s.account(c.str("CUserId"));
                if (acc == null) {
                    throw new Fail("1001", "用户不存在");
                }
                if (!acc.get("CPwd").asText().equals(c.str("CPwd"))) {
                    throw new Fail("1002", "密码错误");
                }
                if (authType != 0 && c.str("openId") != null) {
                    bindAuth(c, authType, acc.get("CUserId").asText());
                }
            }
            String id = acc.get("CUserId").asText();
            String token = s.newId();
            String session = s.newId();
            s.currentToken.put(id, token);
            s.tokenAccount.put(token, id);
            s.sessionAccount.values().removeIf(id::equals);
            s.sessionAccount.put(session, id);
            return obj().put("CUserId", id).put("CUcUserId", acc.get("ucUserId").asText())
                    .put("CAccessToken", token).put("sessionId", session);
        });
        on(T + "getValidateCode", true, c -> {
            String mob = c.need("CMob");
            if (!mob.matches("1\\d{10}")) {
                throw new Fail("-1", "手机号格式不正确");
            }
            boolean reset = "1".equals(c.str("CType"));
            if (reset && s.account(mob) == null) {
                throw new Fail("-1", "该手机号未注册");
            }
            if (!reset && s.account(mob) != null) {
                throw new Fail("-1", "该手机号已注册");
            }
            String session = s.newId();
            String code = String.format("%06d", s.random.nextInt(1000000));
            s.codes.put(mob + "|" + session, code);
            s.lastCodes.put(mob, code);
            System.out.println("[stand-in SMS to " + mob + "] 您的验证码是 " + code + "，请勿告诉他人。");
            return obj().put("sessionId", session);
        });
        on(T + "checkValidCode", true, c -> {
            useCode(c, c.need("CUserId"), false);
            return null;
        });
        on(T + "checkUserId", true, c -> {
            if (s.account(c.need("CUserId")) != null) {
                throw new Fail("-1", "该手机号已注册");
            }
            return null;
        });
        on(T + "register", true, c -> {
            String id = c.need("CUserId");
            if (s.account(id) != null) {
                throw new Fail("-1", "该手机号已注册");
            }
            String pwd = c.need("CPwd");
            useCode(c, id, true);
            int authType = c.num("authType", 0);
            if (authType != 0 && c.str("openId") != null) {
                bindAuth(c, authType, id);
            }
            s.table("accounts").add(obj().put("CUserId", id).put("CPwd", pwd).put("CNickName", id).put("CCnm", "")
                    .put("CSex", "").put("ucUserId", "uc" + (++s.counter)).put("CExCode", c.str("CExCode")));
            return null;
        });
        on(T + "changePassword", true, c -> {
            ObjectNode acc = user(c.need("CUserId"));
            String pwd = c.need("CPwd");
            useCode(c, acc.get("CUserId").asText(), true);
            acc.put("CPwd", pwd);
            return null;
        });
        on(T + "checkBindAuthAccount", true, c -> {
            if (authBinding(c.num("authType", 0), c.need("openId")) == null) {
                throw new Fail("2021", "该第三方账号未绑定手机号");
            }
            return null;
        });
        on(T + "getUserInfo", false, c -> {
            ObjectNode acc = user(self(c));
            ObjectNode info = obj().put("CUserId", acc.get("CUserId").asText())
                    .put("CNickName", acc.path("CNickName").asText()).put("CCnm", acc.path("CCnm").asText());
            String sex = acc.path("CSex").asText();
            info.set("CSex", s.valueText(sex, "0".equals(sex) ? "女" : "1".equals(sex) ? "男" : ""));
            ArrayNode roles = info.putArray("CRole");
            for (ObjectNode b : s.all("bindings", "CUserId", acc.get("CUserId").asText())) {
                ObjectNode d = s.device(b.get("CDevCde").asText());
                ObjectNode r = roles.addObject().put("CDevCde", d.get("CDevCde").asText())
                        .put("CLcnNo", d.get("CLcnNo").asText()).put("CDevType", d.get("CDevType").asText());
                r.set("CType", s.option("carTypes", d.get("CType").asText()));
                r.set("CRole", s.role(b.get("CRole").asInt()));
            }
            return info;
        });
        on(T + "getUserImg", false, c -> {
            ObjectNode acc = user(c.need("CUserId"));
            return acc.hasNonNull("CImgUrl") ? obj().put("CImgUrl", acc.get("CImgUrl").asText()) : obj();
        });
        on(T + "getUserNickname", true, c -> obj().put("CNickName", user(c.need("CUserId")).path("CNickName").asText()));
        on(T + "changeUserInfo", false, c -> {
            ObjectNode acc = user(self(c));
            if (c.str("CNickName") != null) {
                acc.put("CNickName", c.str("CNickName"));
            }
            if (c.str("CCnm") != null) {
                acc.put("CCnm", c.str("CCnm"));
            }
            int sex = c.num("CSex", -1);
            acc.put("CSex", sex == 0 || sex == 1 ? String.valueOf(sex) : "");
            return null;
        });
    }

    /** Adds a message for a user; it is delivered by the user's next queryNotification. */
    private void notify(String user, String type, String title, String content, String dev) {
        s.table("notifications").addObject().put("CMessageId", "m" + (++s.counter)).put("CUserId", user)
                .put("CType", type).put("CTitle", title).put("CCnt", content).put("CDevCde", dev)
                .put("CLcnNo", dev == null ? "" : s.device(dev).get("CLcnNo").asText()).put("ago", 0)
                .put("CBusinessId", "");
    }

    // ---------------------------------------------------------------- cars and bindings

    /** The device exists, its password matches, and the user is not bound to it yet. */
    private ObjectNode checkDevice(Call c, String user) {
        ObjectNode d = s.device(c.need("CDevCde"));
        if (!d.get("password").asText().equals(c.str("password"))) {
            throw new Fail("-1", "设备密码错误");
        }
        if (s.binding(user, d.get("CDevCde").asText()) != null) {
            throw new Fail("-1", "您已绑定该设备");
        }
        return d;
    }

    private void cars() {
        on(T + "isCanBindCar", false, c -> {
            ObjectNode d = checkDevice(c, self(c));
            if (s.owner(d.get("CDevCde").asText()) != null) {
                throw new Fail("2008", "该设备已有车主，请向车主申请绑定");
            }
            return null;
        });
        on(T + "bindCar", false, c -> {
            String user = self(c);
            String dev = c.need("CDevCde");
            ObjectNode b = s.binding(user, dev);
            if (b == null) {
                ObjectNode d = checkDevice(c, user);
                if (s.owner(dev) != null) {
                    throw new Fail("2008", "该设备已有车主，请向车主申请绑定");
                }
                b = s.table("bindings").addObject().put("CUserId", user).put("CDevCde", dev).put("CRole", 1);
                s.removeIf("applies", a -> dev.equals(a.get("CDevCde").asText()));
                updateCar(c, d);
            } else if (b.get("CRole").asInt() == 1) {
                updateCar(c, s.device(dev));
            } else {
                throw new Fail("-1", "只有车主可以修改车辆信息");
            }
            return s.role(b.get("CRole").asInt());
        });
        on(T + "applyBind", false, c -> {
            String user = self(c);
            ObjectNode d = checkDevice(c, user);
            String dev = d.get("CDevCde").asText();
            if (s.owner(dev) == null) {
                throw new Fail("-1", "该设备还没有车主，可直接绑定");
            }
            for (ObjectNode a : s.all("applies", "CDevCde", dev)) {
                if (a.get("CUserId").asText().equals(user)) {
                    throw new Fail("-1", "已申请，请等待车主审核");
                }
            }
            s.table("applies").add(obj().put("CUserId", user).put("CDevCde", dev));
            notify(s.owner(dev), "5", "绑定申请", user + " 申请绑定您的车辆 " + d.get("CLcnNo").asText(), dev);
            return null;
        });
        on(T + "getUserCarInfo", false, c -> {
            ArrayNode list = arr();
            for (ObjectNode b : s.all("bindings", "CUserId", self(c))) {
                ObjectNode d = s.device(b.get("CDevCde").asText());
                ObjectNode car = list.addObject().put("CDevCde", d.get("CDevCde").asText())
                        .put("CLcnNo", d.get("CLcnNo").asText())
                        .put("NBindCount", s.all("bindings", "CDevCde", d.get("CDevCde").asText()).size())
                        .put("CDevType", d.get("CDevType").asText()).put("COpenService", d.get("COpenService").asText());
                car.set("CType", s.option("carTypes", d.get("CType").asText()));
                car.set("CRole", s.role(b.get("CRole").asInt()));
            }
            return list;
        });
        on(T + "unbindCar", false, c -> {
            String user = c.need("CUserId");
            String dev = c.need("CDevCde");
            ObjectNode b = s.mustBind(user, dev);
            if (!user.equals(c.account) && !c.account.equals(s.owner(dev))) {
                throw new Fail("-1", "只有车主可以解除其他用户的绑定");
            }
            s.removeIf("bindings", n -> n == b);
            if (!user.equals(c.account)) {
                notify(user, "7", "解绑通知", "车主已解除您与车辆 " + s.device(dev).get("CLcnNo").asText() + " 的绑定", dev);
            }
            return null;
        });
        on(T + "getApplyBindInfo", false, c -> {
            String user = self(c);
            ArrayNode list = arr();
            for (JsonNode a : s.table("applies")) {
                String dev = a.get("CDevCde").asText();
                if (user.equals(s.owner(dev))) {
                    ObjectNode applicant = user(a.get("CUserId").asText());
                    list.addObject().put("CUserId", a.get("CUserId").asText()).put("CDevCde", dev)
                            .put("CLcnNo", s.device(dev).get("CLcnNo").asText())
                            .put("CCnm", applicant.path("CCnm").asText())
                            .put("CNickName", applicant.path("CNickName").asText())
                            .put("NBindCount", s.all("bindings", "CDevCde", dev).size());
                }
            }
            return list;
        });
        on(T + "verifyApplyBind", false, c -> {
            String applicant = c.need("CUserId");
            String dev = c.need("CDevCde");
            if (!c.account.equals(s.owner(dev))) {
                throw new Fail("-1", "只有车主可以审核申请");
            }
            boolean found = s.removeIf("applies", a -> a.get("CUserId").asText().equals(applicant)
                    && a.get("CDevCde").asText().equals(dev));
            if (!found) {
                throw new Fail("-1", "申请不存在");
            }
            boolean agree = c.num("COpt", 0) == 1;
            if (agree) {
                s.table("bindings").add(obj().put("CUserId", applicant).put("CDevCde", dev).put("CRole", 2));
            }
            notify(applicant, "6", "绑定审核", "车主" + (agree ? "同意" : "拒绝") + "了您的绑定申请", dev);
            return null;
        });
        on(T + "changeCarInfo", false, c -> {
            String dev = c.need("CDevCde");
            if (s.mustBind(self(c), dev).get("CRole").asInt() != 1) {
                throw new Fail("-1", "只有车主可以修改车辆信息");
            }
            updateCar(c, s.device(dev));
            return null;
        });
        on(T + "getCarInfo", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(self(c), dev);
            ObjectNode d = s.device(dev);
            ObjectNode info = obj().put("CLcnNo", d.get("CLcnNo").asText());
            info.set("CType", s.option("carTypes", d.get("CType").asText()));
            info.set("CLength", s.option("carLengths", d.get("CLength").asText()));
            return info.put("NWeight", d.get("NWeight").asDouble()).put("CRmk", d.path("CRmk").asText());
        });
        on(T + "getCarUserInfo", false, c -> {
            String dev = c.need("CDevCde");
            s.device(dev);
            ArrayNode list = arr();
            for (ObjectNode b : s.all("bindings", "CDevCde", dev)) {
                ObjectNode u = user(b.get("CUserId").asText());
                ObjectNode row = list.addObject().put("CCnm", u.path("CCnm").asText())
                        .put("CNickName", u.path("CNickName").asText()).put("CUserId", u.get("CUserId").asText());
                row.set("CRole", s.role(b.get("CRole").asInt()));
            }
            return list;
        });
    }

    /** Copies the car fields the request carries onto the device. */
    private void updateCar(Call c, ObjectNode d) {
        for (String key : new String[]{"CLcnNo", "CType", "CLength", "CRmk", "totalMileage", "lastbyMileage",
                "lastbyTime", "buyTime"}) {
            if (c.str(key) != null && !c.str(key).isEmpty()) {
                d.put(key, c.str(key));
            }
        }
        if (c.str("NWeight") != null) {
            try {
                d.put("NWeight", Double.parseDouble(c.str("NWeight")));
            } catch (NumberFormatException e) {
                throw new Fail("-1", "载重格式错误");
            }
        }
    }

    // ---------------------------------------------------------------- positions and tracks

    /** The device's track points, oldest first (the seed lists them so). */
    private ArrayNode track(ObjectNode d) {
        return d.withArray("track");
    }

    private ObjectNode point(ObjectNode d, JsonNode t) {
        return obj().put("dtu_id", d.get("CDevCde").asText()).put("lon", t.get("lon").asDouble())
                .put("lat", t.get("lat").asDouble()).put("altitude", t.path("altitude").asInt())
                .put("speed", t.get("speed").asDouble()).put("direction", t.path("direction").asInt())
                .put("alarm_info", t.path("alarm_info").asText()).put("gps_time", s.time.format(s.trackTime(t.get("ago"))));
    }

    private void location() {
        on(T + "getCarPositionInfoList", false, c -> {
            ArrayNode list = arr();
            for (ObjectNode b : s.all("bindings", "CUserId", self(c))) {
                ObjectNode d = s.device(b.get("CDevCde").asText());
                ArrayNode t = track(d);
                list.addObject().put("CDevCde", d.get("CDevCde").asText()).put("map_addr", d.path("map_addr").asText())
                        .put("CLcnNo", d.get("CLcnNo").asText()).put("CMob", d.path("CMob").asText())
                        .put("gps_time", t.size() == 0 ? "" : s.time.format(s.trackTime(t.get(t.size() - 1).get("ago"))));
            }
            return list;
        });
        on(T + "getCarPositionInfo", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(self(c), dev);
            ObjectNode d = s.device(dev);
            ArrayNode t = track(d);
            if (t.size() == 0) {
                throw new Fail("-1", "该设备还没有上报位置");
            }
            JsonNode last = t.get(t.size() - 1);
            boolean online = last.get("ago").asLong() < 30;
            return point(d, last).put("car_id", d.get("CLcnNo").asText()).put("status", online ? "在线" : "离线")
                    .put("map_addr", d.path("map_addr").asText()).put("sim_id", d.path("CMob").asText());
        });
        on(T + "getCarTrackInfo", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(self(c), dev);
            Date from = s.date(c, "btime");
            Date to = s.date(c, "etime");
            ObjectNode d = s.device(dev);
            ArrayNode list = arr();
            for (JsonNode t : track(d)) {
                Date when = s.trackTime(t.get("ago"));
                if (!when.before(from) && !when.after(to)) {
                    list.add(point(d, t).put("acc_status", t.get("speed").asDouble() > 0 ? "开" : "关"));
                }
            }
            if (list.size() == 0) {
                throw new Fail("-1", "该时段暂无轨迹");
            }
            return list;
        });
    }

    // ---------------------------------------------------------------- reference data and reports

    /** A seed list copied out, for lists the app reads as they are. */
    private ArrayNode list(String name) {
        return s.table(name).deepCopy();
    }

    private void data() {
        on(T + "getSplashIcon", true, c -> {
            String id = s.db.path("splashIcon").path("id").asText(null);
            return id == null ? null : obj().put("id", id).put("url", s.base + "/files/splash_" + id + ".png");
        });
        on(T + "getBannerInfo", true, c -> {
            ArrayNode list = list("banners");
            for (JsonNode b : list) {
                ((ObjectNode) b).put("imgUrl", s.base + "/files/" + b.get("imgUrl").asText() + ".png");
            }
            return list;
        });
        on(T + "getCarTypeInfos", true, c -> list("carTypes"));
        on(T + "getCarLengthInfos", true, c -> list("carLengths"));
        on(T + "getAssistServices", true, c -> list("assistServices"));
        on(T + "getQuestionList", true, c -> list("questions"));
        on(T + "getMallAddress", true, c -> obj().put("url", s.base + s.db.path("mallPath").asText()));
        on(T + "getAreaInfoCode", true, c -> {
            String name = c.need("province");
            for (JsonNode a : s.table("areas")) {
                if (name.startsWith(a.get("name").asText()) || a.get("name").asText().startsWith(name)) {
                    return obj().put("code", a.get("code").asText());
                }
            }
            throw new Fail("-1", "没有该地区的编码");
        });
        on(T + "getPetroPrices", true, c -> {
            JsonNode prices = s.db.path("petroPrices").get(c.need("areaCode"));
            if (prices == null) {
                throw new Fail("-1", "该地区暂无油价");
            }
            return prices.deepCopy();
        });
        on(T + "getPurchaseRecords", true, c -> {
            ArrayNode list = arr();
            for (JsonNode r : s.table("purchaseRecords")) {
                ObjectNode row = ((ObjectNode) r).deepCopy();
                row.remove("ago");
                list.add(row.put("buyTime", s.ago(r.get("ago")).getTime() / 1000));
            }
            return list;
        });
        on(T + "getLatestVersionInfo", true, c -> {
            JsonNode v = s.db.path("versions").get(c.need("appType"));
            if (v == null) {
                throw new Fail("-1", "没有该类型的应用");
            }
            String file = v.path("url").asText();
            s.files.put(file, ("package " + v.path("versionName").asText()).getBytes(StandardCharsets.UTF_8));
            return ((ObjectNode) v.deepCopy()).put("url", s.base + "/files/" + file);
        });
        on(T + "checkFake", true, c -> {
            String plate = c.need("plateNumber");
            ObjectNode device = s.find("devices", "CLcnNo", plate);
            if (device == null) {
                throw new Fail("-1", "未查询到该车牌的正品终端，谨防假冒");
            }
            int times = s.db.withObject("/fakeQueries").path(plate).asInt() + 1;
            s.db.withObject("/fakeQueries").put(plate, times);
            ArrayNode lines = arr().add("车牌号：" + plate).add("终端编号：" + device.get("CDevCde").asText());
            return lines.add(times == 1 ? "您是第一次查询，该车终端为正品" : "该车牌已被查询" + times + "次，请注意");
        });
        reports();
        on(T + "queryNotification", false, c -> {
            String user = self(c);
            ArrayNode list = arr();
            for (JsonNode n : s.table("notifications")) {
                ObjectNode m = (ObjectNode) n;
                boolean mine = user.equals(m.path("CUserId").asText(null))
                        || m.path("CUserId").isMissingNode() && s.binding(user, m.path("CDevCde").asText()) != null;
                if (mine && !m.withObject("/delivered").has(user)) {
                    m.withObject("/delivered").put(user, true);
                    ObjectNode row = m.deepCopy();
                    row.remove("delivered");
                    row.remove("ago");
                    list.add(row.put("TCrtTm", s.time.format(s.trackTime(m.get("ago")))));
                }
            }
            return list;
        });
    }

    /** Litres per 100 km over the trips, 0 without mileage. */
    private static double perHundred(List<JsonNode> trips) {
        double fuel = 0;
        double km = 0;
        for (JsonNode t : trips) {
            fuel += t.get("fuel").asDouble();
            km += t.get("mileage").asDouble();
        }
        return km == 0 ? 0 : fuel * 100 / km;
    }

    private Date endOfDay(Date d) {
        return new Date(d.getTime() + 86399999L);
    }

    private void reports() {
        on(T + "getFuelConsumpationByDate", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            double average = perHundred(s.trips(dev, new Date(0), new Date(Long.MAX_VALUE)));
            Map<String, List<JsonNode>> days = new TreeMap<String, List<JsonNode>>();
            for (JsonNode t : s.trips(dev, s.date(c, "btime"), endOfDay(s.date(c, "etime")))) {
                days.computeIfAbsent(s.day.format(s.tripDay(t)), k -> new ArrayList<JsonNode>()).add(t);
            }
            ArrayNode list = arr();
            for (Map.Entry<String, List<JsonNode>> e : days.entrySet()) {
                double km = 0;
                long seconds = 0;
                for (JsonNode t : e.getValue()) {
                    km += t.get("mileage").asDouble();
                    seconds += t.get("seconds").asLong();
                }
                double fuel = perHundred(e.getValue());
                boolean abnormal = fuel > average * 1.3;
                list.addObject().put("drivie_date", e.getKey()).put("drivie_time", String.valueOf(seconds))
                        .put("mileage", StandInServer.round(km)).put("avg_fuel", StandInServer.round(fuel))
                        .put("avg_speed", StandInServer.round(seconds == 0 ? 0 : km * 3600 / seconds))
                        .put("oil_compare", StandInServer.round(fuel - average)).put("maybeAbn", abnormal ? "1" : "0")
                        .put("tipInfo", abnormal ? "当日油耗明显高于平均水平，请检查车况" : "油耗正常");
            }
            return list;
        });
        on(T + "getfuelConsumptionByMonth", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            Date from;
            try {
                from = new SimpleDateFormat("yyyy-MM").parse(c.need("month"));
            } catch (ParseException e) {
                throw new Fail("-1", "月份格式错误");
            }
            Calendar end = Calendar.getInstance();
            end.setTime(from);
            end.add(Calendar.MONTH, 1);
            Date to = new Date(end.getTimeInMillis() - 1);
            List<JsonNode> mine = s.trips(dev, from, to);
            double fuel = 0;
            for (JsonNode t : mine) {
                fuel += t.get("fuel").asDouble();
            }
            double avg = perHundred(mine);
            int others = 0;
            int worse = 0;
            for (JsonNode d : s.table("devices")) {
                List<JsonNode> theirs = s.trips(d.get("CDevCde").asText(), from, to);
                if (!d.get("CDevCde").asText().equals(dev) && !theirs.isEmpty()) {
                    others++;
                    worse += perHundred(theirs) > avg ? 1 : 0;
                }
            }
            return obj().put("total_oilwear", StandInServer.round(fuel)).put("avg_oilwear", StandInServer.round(avg))
                    .put("oil_rate", mine.isEmpty() || others == 0 ? 0 : StandInServer.round(worse * 100.0 / others));
        });
        on(T + "getDriveAction", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            Date day = s.date(c, "date");
            List<JsonNode> trips = s.trips(dev, day, endOfDay(day));
            ArrayNode scores = arr();
            if (!trips.isEmpty()) {
                for (JsonNode b : s.table("behaviors")) {
                    int deducted = b.get("per").asInt() * events(trips, b.get("behavior").asText());
                    scores.addObject().put("behavior", b.get("behavior").asText())
                            .put("score", Math.max(0, b.get("max").asInt() - deducted));
                }
            }
            ObjectNode action = obj();
            action.set("scores", scores);
            return action;
        });
        on(T + "getCarDrivingInfo", false, c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            Date day = s.date(c, "date");
            List<JsonNode> trips = s.trips(dev, day, endOfDay(day));
            ArrayNode list = arr();
            for (JsonNode b : s.table("behaviors")) {
                int n = events(trips, b.get("behavior").asText());
                list.addObject().put("behavior", b.get("behavior").asText()).put("frequency", n)
                        .put("reduce_score", Math.min(b.get("max").asInt(), n * b.get("per").asInt()));
            }
            return list;
        });
    }

    private static int events(List<JsonNode> trips, String behavior) {
        int n = 0;
        for (JsonNode t : trips) {
            n += t.path("events").path(behavior).asInt();
        }
        return n;
    }

    // ---------------------------------------------------------------- CRM (customer-service chat)

    private void crm() {
        on("crm:crmBizAction.login", true, c -> {
            ObjectNode agent = s.find("agents", "account", c.need("account"));
            if (agent == null || !agent.get("password").asText().equals(c.need("password"))) {
                throw new Fail("1002", "客服账号或密码错误");
            }
            agent.put("online", true).put("ended", false);
            return obj().put("adminid", agent.get("adminId").asLong()).put("name", agent.get("name").asText())
                    .put("enterpriseCode", agent.get("enterpriseCode").asText());
        });
        on("crm:crmBizAction.releaseService", true, c -> {
            String customer = c.need("customerId");
            for (java.util.Iterator<JsonNode> it = s.table("seats").iterator(); it.hasNext(); ) {
                if (customer.equals(it.next().path("customerId").asText())) {
                    it.remove();
                }
            }
            return null;
        });
    }
}
