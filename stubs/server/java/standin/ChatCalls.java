// Part of the stand-in for the app's own servers: the customer-service chat. The IM server (POST /im, the IM SDK
// stand-in's calls), the CRM's chat and agent-transfer methods, the agents' long connection (GET /crm/long) and
// the chat history and feedback replies of the main API, all over the in-memory tables agents, seats,
// chatMessages and feedbacks. A customer's chat address is the account's ucUserId, an agent's is its adminId.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.StandInServer.Api;
import standin.StandInServer.Call;
import standin.StandInServer.Fail;

final class ChatCalls {

    private static final String T = "telematicsBizAction.";
    private static final String CRM = "crm:crmBizAction.";

    private final StandInServer s;

    private ChatCalls(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        ChatCalls c = new ChatCalls(s);
        c.im();
        c.crm();
        c.change();
        c.history();
    }

    /** The long connection: answers "1" once the agent has messages waiting or its session is over, else "0" after 5 s. */
    static String waitForMessages(StandInServer s, String adminId) {
        for (int i = 0; i < 50; i++) {
            synchronized (s) {
                ObjectNode agent = s.find("agents", "adminId", adminId);
                if (agent == null || agent.path("ended").asBoolean() || !pending(s, adminId).isEmpty()) {
                    return "1";
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return "0";
    }

    private void on(String method, boolean open, Api api) {
        s.methods.put(method, api);
        if (open) {
            s.open.add(method);
        }
    }

    private static java.util.List<ObjectNode> pending(StandInServer s, String jid) {
        java.util.List<ObjectNode> list = new java.util.ArrayList<ObjectNode>();
        for (JsonNode m : s.table("chatMessages")) {
            for (JsonNode p : m.path("pending")) {
                if (p.asText().equals(jid)) {
                    list.add((ObjectNode) m);
                }
            }
        }
        return list;
    }

    private String ucUserId(Call c) {
        return s.account(c.account).get("ucUserId").asText();
    }

    private ObjectNode onlineAgent(Call c, String key) {
        ObjectNode agent = s.find("agents", "adminId", c.need(key));
        if (agent == null) {
            throw new Fail("-1", "客服不存在");
        }
        if (agent.path("ended").asBoolean()) {
            throw new Fail("4004", "客服会话已结束，请重新登录");
        }
        if (!agent.path("online").asBoolean()) {
            throw new Fail("-1", "客服未登录");
        }
        return agent;
    }

    private ObjectNode seat(String customer, String seatName) {
        for (ObjectNode seat : s.all("seats", "customerId", customer)) {
            if (seatName.equals(seat.path("seatName").asText())) {
                return seat;
            }
        }
        return null;
    }

    private String nickname(String jid) {
        ObjectNode agent = s.find("agents", "adminId", jid);
        if (agent != null) {
            return agent.get("name").asText();
        }
        ObjectNode acc = s.find("accounts", "ucUserId", jid);
        return acc == null ? "" : acc.path("CNickName").asText();
    }

    private ObjectNode store(String from, String to, ObjectNode seat, Call c, Set<String> recipients) {
        ObjectNode m = s.table("chatMessages").addObject().put("from", from).put("to", to)
                .put("seatName", seat.get("seatName").asText()).put("enterpriseCode", seat.path("enterpriseCode").asText())
                .put("cmType", c.num("cmType", 1)).put("cmBody", c.str("cmBody"));
        if (c.str("data") != null) {
            String name = "chat_" + (++s.counter) + (m.get("cmType").asInt() == 3 ? ".amr" : ".bin");
            s.files.put(name, Base64.getDecoder().decode(c.str("data")));
            m.put("cmBody", s.base + "/files/" + name);
        }
        ArrayNode pending = m.putArray("pending");
        for (String r : recipients) {
            pending.add(r);
        }
        return m;
    }

    /** A stored message as the IM model (SEIMMessage) seen by jid: cmUserJid is the other party; text tells the
     *  seat, the enterprise and whether jid is an agent (toService). */
    private ObjectNode view(JsonNode m, String jid) {
        boolean agent = s.find("agents", "adminId", jid) != null;
        boolean mine = m.get("from").asText().equals(jid) || agent && s.find("agents", "adminId", m.get("from").asText()) != null;
        String other = mine ? m.get("to").asText() : m.get("from").asText();
        ObjectNode text = s.om.createObjectNode().put("seatName", m.get("seatName").asText())
                .put("enterpriseCode", m.get("enterpriseCode").asText()).put("toService", agent);
        return s.om.createObjectNode().put("cmUserJid", other).put("friendNickName", nickname(other))
                .put("cmType", m.get("cmType").asInt()).put("cmBody", m.get("cmBody").asText())
                .put("text", text.toString()).put("send", mine);
    }

    private ArrayNode deliver(String jid) {
        ArrayNode list = s.om.createArrayNode();
        for (ObjectNode m : pending(s, jid)) {
            ArrayNode left = s.om.createArrayNode();
            for (JsonNode p : m.get("pending")) {
                if (!p.asText().equals(jid)) {
                    left.add(p);
                }
            }
            m.set("pending", left);
            list.add(view(m, jid));
        }
        return list;
    }

    private ObjectNode serviceCrm(ObjectNode agent) {
        return s.om.createObjectNode().put("adminid", agent.get("adminId").asLong()).put("name", agent.get("name").asText())
                .put("enterpriseCode", agent.get("enterpriseCode").asText());
    }

    // ---------------------------------------------------------------- IM server, as the customer's IM SDK calls it

    private void im() {
        on("imBizAction.login", false, c -> {
            if (!c.need("user").equals(ucUserId(c))) {
                throw new Fail("-1", "IM 账号与登录用户不符");
            }
            return null;
        });
        on("imBizAction.send", false, c -> {
            ObjectNode seat = seat(ucUserId(c), c.need("seatName"));
            if (seat == null) {
                throw new Fail("-1", "请先接入客服");
            }
            Set<String> to = new LinkedHashSet<String>();
            to.add(seat.get("adminId").asText());
            for (JsonNode member : seat.path("members")) {
                to.add(member.asText());
            }
            return view(store(ucUserId(c), seat.get("adminId").asText(), seat, c, to), ucUserId(c));
        });
        on("imBizAction.receive", false, c -> deliver(ucUserId(c)));
    }

    // ---------------------------------------------------------------- CRM: seats and the agents' side

    private void crm() {
        on(CRM + "applyService", false, c -> {
            String customer = c.need("customerId");
            if (!customer.equals(ucUserId(c))) {
                throw new Fail("-1", "无权操作其他用户");
            }
            String seatName = c.need("seatName");
            ObjectNode seat = seat(customer, seatName);
            ObjectNode chosen = null;
            for (ObjectNode agent : s.all("agents", "enterpriseCode", c.need("enterpriseCode"))) {
                boolean online = agent.path("online").asBoolean() && !agent.path("ended").asBoolean();
                if (seatName.equals(agent.get("seatName").asText()) && (chosen == null || online)) {
                    chosen = agent;
                    if (online) {
                        break;
                    }
                }
            }
            if (chosen == null) {
                throw new Fail("-1", "该企业没有" + seatName + "客服");
            }
            ObjectNode current = seat == null ? null : s.find("agents", "adminId", seat.get("adminId").asText());
            if (current != null && current.path("online").asBoolean() && !current.path("ended").asBoolean()) {
                return serviceCrm(current);
            }
            if (seat == null) {
                seat = s.table("seats").addObject().put("customerId", customer).put("seatName", seatName);
            }
            seat.put("adminId", chosen.get("adminId").asText()).put("enterpriseCode", chosen.get("enterpriseCode").asText());
            seat.putArray("members").add(chosen.get("adminId").asText());
            return serviceCrm(chosen);
        });
        on(CRM + "receiveMessages", true, c -> deliver(onlineAgent(c, "adminId").get("adminId").asText()));
        on(CRM + "sendMessage", true, c -> {
            String admin = onlineAgent(c, "adminId").get("adminId").asText();
            String customer = c.need("customerId");
            ObjectNode seat = seat(customer, c.need("seatName"));
            if (seat == null || !seat.toString().contains("\"" + admin + "\"")) {
                throw new Fail("-1", "该用户不在您的会话中");
            }
            Set<String> to = new LinkedHashSet<String>();
            to.add(customer);
            return view(store(admin, customer, seat, c, to), admin);
        });
    }

    // ---------------------------------------------------------------- CRM: transfer an agent's customer or add an agent

    private Set<String> distinct(String field, String province) {
        Set<String> values = new LinkedHashSet<String>();
        for (ObjectNode agent : s.all("agents", "province", province)) {
            values.add(agent.get(field).asText());
        }
        return values;
    }

    private void change() {
        on(CRM + "querySeatType", true, c -> distinct("seatName", null));
        on(CRM + "queryProvinceList", true, c -> distinct("province", null));
        on(CRM + "queryCityList", true, c -> distinct("city", c.need("province")));
        on(CRM + "queryChangeService", true, c -> {
            ArrayNode list = s.om.createArrayNode();
            for (ObjectNode agent : s.all("agents", "city", c.need("city"))) {
                if (agent.get("seatName").asText().equals(c.need("seatType"))
                        && agent.get("province").asText().equals(c.need("province"))
                        && !agent.get("adminId").asText().equals(c.str("adminId"))) {
                    list.add(serviceCrm(agent));
                }
            }
            return list;
        });
        on(CRM + "changeService", true, c -> {
            onlineAgent(c, "curAdminId");
            ObjectNode to = s.find("agents", "adminId", c.need("newAdminId"));
            if (to == null || !to.get("enterpriseCode").asText().equals(c.need("newEnterpriseCode"))) {
                throw new Fail("-1", "目标客服不存在");
            }
            for (ObjectNode seat : s.all("seats", "customerId", c.need("userJid"))) {
                if (seat.get("adminId").asText().equals(c.need("curAdminId"))) {
                    seat.put("adminId", to.get("adminId").asText()).put("enterpriseCode", to.get("enterpriseCode").asText());
                    seat.putArray("members").add(to.get("adminId").asText());
                    return null;
                }
            }
            throw new Fail("-1", "该用户不在您的会话中");
        });
        on(CRM + "addChatService", true, c -> {
            ObjectNode agent = s.find("agents", "adminId", c.need("adminId"));
            if (agent == null) {
                throw new Fail("-1", "客服不存在");
            }
            for (ObjectNode seat : s.all("seats", "customerId", c.need("customerId"))) {
                if (seat.path("enterpriseCode").asText().equals(agent.get("enterpriseCode").asText())) {
                    if (seat.get("members").toString().contains("\"" + c.need("adminId") + "\"")) {
                        throw new Fail("-1", "该客服已在该群组内");
                    }
                    seat.withArray("members").add(c.need("adminId"));
                    ArrayNode groups = s.om.createArrayNode();
                    groups.addObject().put("groupId", c.need("customerId") + "_" + seat.get("seatName").asText())
                            .put("groupName", seat.get("seatName").asText());
                    return groups;
                }
            }
            throw new Fail("-1", "该用户没有可加入的会话");
        });
    }

    // ---------------------------------------------------------------- main API: chat history and feedback replies

    private void history() {
        on(T + "getHistoryMessage", true, c -> {
            String jid = c.need("userJid");
            String seatName = c.need("seatName");
            String viewer = c.str("adminId") != null ? c.str("adminId") : jid;
            ArrayNode mine = s.om.createArrayNode();
            ArrayNode rows = s.table("chatMessages");
            for (int i = rows.size() - 1; i >= 0; i--) {
                JsonNode m = rows.get(i);
                if (seatName.equals(m.get("seatName").asText())
                        && (jid.equals(m.get("from").asText()) || jid.equals(m.get("to").asText()))) {
                    mine.add(view(m, viewer));
                }
            }
            int size = c.num("pageSize", 20);
            int from = (c.num("page", 1) - 1) * size;
            ArrayNode page = s.om.createArrayNode();
            for (int i = from; i < Math.min(mine.size(), from + size); i++) {
                page.add(mine.get(i));
            }
            return page;
        });
        on(T + "getFeedbackList", false, c -> {
            String user = c.need("CUserId");
            if (!user.equals(c.account)) {
                throw new Fail("-1", "无权操作其他用户");
            }
            ArrayNode list = s.om.createArrayNode();
            java.util.List<ObjectNode> mine = s.all("feedbacks", "CUserId", user);
            mine.sort(java.util.Comparator.comparingLong(f -> f.get("ago").asLong()));
            for (ObjectNode f : mine) {
                ObjectNode row = f.deepCopy();
                row.remove("ago");
                list.add(row.put("time", s.time.format(s.ago(f.get("ago")))));
            }
            int size = c.num("pageSize", 20);
            int from = (c.num("page", 1) - 1) * size;
            ArrayNode page = s.om.createArrayNode();
            for (int i = from; i < Math.min(list.size(), from + size); i++) {
                page.add(list.get(i));
            }
            return page;
        });
    }
}
