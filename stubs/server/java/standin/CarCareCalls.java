// Part of the stand-in for the app's own servers: driving reports and rankings, fault details,
// maintenance plans and the shop's goods and cart, each computed from the in-memory data (seed.json:
// the devices' trips, faultDetails, maintainBaselines, maintainPlan, goods) and the request.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.StandInServer.Call;
import standin.StandInServer.Fail;

final class CarCareCalls {

    private static final String T = "telematicsBizAction.";

    private final StandInServer s;

    private CarCareCalls(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        CarCareCalls c = new CarCareCalls(s);
        c.reports();
        c.care();
    }

    /** The device's trips on the day. */
    private List<JsonNode> trips(String dev, Date day) {
        Date midnight = StandInServer.midnight(day).getTime();
        return s.trips(dev, midnight, midnight);
    }

    private static double sum(List<JsonNode> trips, String key) {
        double v = 0;
        for (JsonNode t : trips) {
            v += t.get(key).asDouble();
        }
        return v;
    }

    /** 100 less each behaviour's deduction (per event, at most its max). */
    private int score(List<JsonNode> trips) {
        int score = 100;
        for (JsonNode b : s.table("behaviors")) {
            int n = 0;
            for (JsonNode t : trips) {
                n += t.path("events").path(b.get("behavior").asText()).asInt();
            }
            score -= Math.min(b.get("max").asInt(), n * b.get("per").asInt());
        }
        return score;
    }

    private void reports() {
        on(T + "getDriveReportData", c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            List<JsonNode> all = new ArrayList<JsonNode>();
            for (JsonNode t : s.device(dev).withArray("trips")) {
                all.add(t);
            }
            double average = sum(all, "fuel") / sum(all, "mileage");
            ArrayNode list = s.om.createArrayNode();
            Calendar day = StandInServer.midnight(s.date(c, "btime"));
            for (Date to = s.date(c, "etime"); !day.getTime().after(to); day.add(Calendar.DATE, 1)) {
                List<JsonNode> trips = trips(dev, day.getTime());
                double km = sum(trips, "mileage");
                double seconds = sum(trips, "seconds");
                double speed = seconds == 0 ? 0 : km * 3600 / seconds;
                boolean abnormal = km > 0 && sum(trips, "fuel") / km > average * 1.3;
                list.addObject().put("driveDate", s.day.format(day.getTime())).put("totalMileage", StandInServer.round(km))
                        .put("drivieTime", String.valueOf((long) seconds)).put("avgSpeed", StandInServer.round(speed))
                        .put("maybeAbn", abnormal ? "1" : "0").put("tipInfo", abnormal ? "当日油耗明显高于平均水平，请核实行驶数据" : "");
            }
            return list;
        });
        on(T + "getRankInfo", c -> {
            String dev = c.need("CDevCde");
            s.mustBind(c.account, dev);
            Date day = s.date(c, "date");
            List<JsonNode> mine = trips(dev, day);
            ObjectNode rank = s.om.createObjectNode();
            if (mine.isEmpty() || sum(mine, "mileage") == 0) {
                return rank;
            }
            double oil = sum(mine, "fuel") * 100 / sum(mine, "mileage");
            int others = 0;
            int worseDrivers = 0;
            int thirstier = 0;
            for (JsonNode d : s.table("devices")) {
                List<JsonNode> theirs = trips(d.get("CDevCde").asText(), day);
                if (!d.get("CDevCde").asText().equals(dev) && sum(theirs, "mileage") > 0) {
                    others++;
                    worseDrivers += score(theirs) < score(mine) ? 1 : 0;
                    thirstier += sum(theirs, "fuel") * 100 / sum(theirs, "mileage") > oil ? 1 : 0;
                }
            }
            return rank.put("driveAhead", (others == 0 ? 100 : worseDrivers * 100 / others) + "%")
                    .put("oilRank", String.valueOf(others - thirstier + 1))
                    .put("oilAhead", (others == 0 ? 100 : thirstier * 100 / others) + "%");
        });
    }

    private void care() {
        on(T + "queryCarFaultMsgDetailById", c -> {
            ObjectNode detail = s.find("faultDetails", "CBusinessId", c.need("CBusinessId"));
            if (detail == null) {
                throw new Fail("-1", "故障信息不存在");
            }
            String dev = detail.get("CDevCde").asText();
            s.mustBind(c.account, dev);
            ObjectNode out = detail.deepCopy();
            out.putArray("car_id").add(s.device(dev).get("CLcnNo").asText());
            return out;
        });
        on(T + "queryMaintain", c -> baseline(c.need("CDevCde"), c.account));
        on(T + "getMaintainDetail", c -> {
            ObjectNode base = baseline(c.need("CDevCde"), c.account);
            JsonNode plan = s.db.get("maintainPlan");
            int interval = plan.get("intervalKm").asInt();
            int total = base.get("totalMileage").asInt();
            int last = base.get("lastbyMileage").asInt();
            if (total <= 0 || base.get("buyTime").asText().isEmpty()) {
                throw new Fail("-1", "请先校正保养信息");
            }
            int next = last > 0 ? last + interval : (total / interval + 1) * interval;
            Calendar due = Calendar.getInstance();
            try {
                String from = base.get("lastbyTime").asText();
                due.setTime(s.day.parse(from.isEmpty() ? base.get("buyTime").asText() : from));
            } catch (ParseException e) {
                throw new Fail("-1", "日期格式错误");
            }
            due.add(Calendar.MONTH, plan.get("intervalMonths").asInt());
            String type = next / interval % 2 == 0 ? "大保养" : "小保养";
            ObjectNode info = s.om.createObjectNode().put("remainMileage", Math.max(0, next - total))
                    .put("remainHour", Math.max(0, (due.getTimeInMillis() - System.currentTimeMillis()) / 3600000L))
                    .put("nextTime", s.day.format(due.getTime()));
            ObjectNode maintain = info.putObject("maintain").put("maintainType", type);
            maintain.set("itemList", plan.get(type).deepCopy());
            return info;
        });
        on(T + "searchGoods", c -> {
            String keyword = c.str("keyword") == null ? "" : c.str("keyword");
            ArrayNode list = s.om.createArrayNode();
            for (JsonNode g : s.table("goods")) {
                if (g.get("goodsName").asText().contains(keyword) || g.get("keywords").asText().contains(keyword)) {
                    list.addObject().put("goodsId", g.get("goodsId").asText()).put("goodsName", g.get("goodsName").asText());
                }
            }
            return list;
        });
        s.open.add(T + "searchGoods");
        on(T + "joinCar", c -> {
            String user = c.str("sessionID") == null ? null : s.sessionAccount.get(c.str("sessionID"));
            ObjectNode goods = s.find("goods", "goodsId", c.str("goodsId"));
            int num = c.num("num", 1);
            ObjectNode out = s.om.createObjectNode();
            if (user == null || goods == null) {
                return out.put("code", user == null ? 401 : 404);
            }
            if (goods.get("stock").asInt() < num) {
                return out.put("code", 2618);
            }
            goods.put("stock", goods.get("stock").asInt() - num);
            s.table("cart").addObject().put("CUserId", user).put("goodsId", goods.get("goodsId").asText()).put("num", num);
            return out.put("code", 200);
        });
        s.open.add(T + "joinCar");
    }

    /** The car's maintenance baseline: what the owner saved (bindCar) over the seed's maintainBaselines. */
    private ObjectNode baseline(String dev, String user) {
        s.mustBind(user, dev);
        ObjectNode d = s.device(dev);
        ObjectNode seed = s.find("maintainBaselines", "CDevCde", dev);
        ObjectNode base = s.om.createObjectNode().put("CDevCde", dev).put("CLcnNo", d.get("CLcnNo").asText());
        for (String key : new String[]{"totalMileage", "lastbyMileage", "lastbyTime", "buyTime"}) {
            JsonNode v = d.has(key) ? d.get(key) : seed == null ? null : seed.get(key);
            base.put(key, v == null ? "" : v.asText());
        }
        base.put("totalMileage", base.get("totalMileage").asText().isEmpty() ? 0 : Integer.parseInt(base.get("totalMileage").asText()));
        base.put("lastbyMileage", base.get("lastbyMileage").asText().isEmpty() ? 0 : Integer.parseInt(base.get("lastbyMileage").asText()));
        return base;
    }

    private void on(String method, StandInServer.Api api) {
        s.methods.put(method, api);
    }
}
