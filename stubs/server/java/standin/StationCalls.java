// Part of the stand-in for the app's own servers: service stations (main API) and bookings at them (CRM API),
// from the seed's "stations" and "bookOrders" tables.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer.Call;
import standin.StandInServer.Fail;

final class StationCalls {

    /** Stations farther than this from the given position are not "nearly". */
    private static final double NEAR_KM = 50;

    private StationCalls() {
    }

    static void register(final StandInServer s) {
        final SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        s.methods.put("telematicsBizAction.searchStationNearly", c -> {
            double lng = coordinate(c, "longitude", 180);
            double lat = coordinate(c, "latitude", 90);
            ArrayNode list = s.om.createArrayNode();
            for (JsonNode st : s.table("stations")) {
                if (km(lat, lng, st.get("latitude").asDouble(), st.get("longitude").asDouble()) <= NEAR_KM) {
                    list.add(st.deepCopy());
                }
            }
            return list;
        });
        s.methods.put("telematicsBizAction.searchStationByKey", c -> {
            String key = c.need("key").trim();
            if (key.length() > 20) {
                throw new Fail("-1", "关键字不能超过20个字");
            }
            ArrayNode list = s.om.createArrayNode();
            for (JsonNode st : s.table("stations")) {
                String text = st.get("name").asText() + st.get("address").asText() + st.get("province").asText()
                        + st.get("city").asText() + st.get("area").asText();
                if (text.contains(key)) {
                    list.add(st.deepCopy());
                }
            }
            return list;
        });
        s.open.add("telematicsBizAction.searchStationNearly");
        s.open.add("telematicsBizAction.searchStationByKey");

        s.methods.put("crm:crmBizAction.bookStation", c -> {
            if (s.find("stations", "code", c.need("stationCode")) == null) {
                throw new Fail("-1", "服务站不存在");
            }
            String type = c.need("bookType");
            if (!type.equals("repair") && !type.equals("maintain")) {
                throw new Fail("-1", "预约类型错误");
            }
            Date time;
            try {
                time = minute.parse(c.need("bookTime"));
            } catch (ParseException e) {
                throw new Fail("-1", "预约时间格式错误");
            }
            if (!time.after(new Date())) {
                throw new Fail("-1", "预约时间须晚于当前时间");
            }
            ObjectNode device = s.find("devices", "CLcnNo", c.str("plateNumber"));
            if (device == null || s.binding(c.account, device.get("CDevCde").asText()) == null) {
                throw new Fail("-1", "请选择您绑定的车辆");
            }
            s.table("bookOrders").addObject().put("CUserId", c.account)
                    .put("stationCode", c.str("stationCode")).put("bookType", type)
                    .put("bookTime", minute.format(time)).put("plateNumber", c.str("plateNumber"))
                    .put("note", c.str("note")).put("state", "NO_ACCEPT");
            return null;
        });
        s.methods.put("crm:crmBizAction.getBookOrders", c -> {
            String state = c.need("state");
            ArrayNode list = s.om.createArrayNode();
            for (JsonNode o : s.table("bookOrders")) {
                if (c.account.equals(o.get("CUserId").asText()) && state.equals(o.get("state").asText())) {
                    list.insert(0, s.om.createObjectNode()
                            .put("stationName", s.find("stations", "code", o.get("stationCode").asText()).get("name").asText())
                            .put("bookType", o.get("bookType").asText())
                            .put("bookTime", o.get("bookTime").asText())
                            .put("plateNumber", o.get("plateNumber").asText())
                            .put("note", o.path("note").asText()));
                }
            }
            return list;
        });
    }

    private static double coordinate(Call c, String key, double max) {
        try {
            double v = Double.parseDouble(c.need(key));
            if (Math.abs(v) <= max) {
                return v;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Fail("-1", "坐标无效 " + key);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
