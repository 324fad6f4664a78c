// Part of the stand-in for the app's own servers: the terminal-link data (ECU configuration, ECU monitor
// version, fault dictionary) from the seed tables ecuConfigs, ecuMonitor and faults.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

final class ObdCalls {

    private static final String T = "telematicsBizAction.";

    static void register(StandInServer s) {
        s.methods.put(T + "getEcudataConfig", c -> s.table("ecuConfigs"));
        s.methods.put(T + "queryEcumonitorVersion", c -> s.db.get("ecuMonitor"));
        s.methods.put(T + "getFault", c -> {
            ArrayNode list = s.om.createArrayNode();
            for (JsonNode f : s.table("faults")) {
                if ((c.str("faultCode") == null || c.str("faultCode").equals(f.path("faultCode").asText()))
                        && (c.str("flashCode") == null || c.str("flashCode").equals(f.path("flashCode").asText()))) {
                    list.add(f);
                }
            }
            return list;
        });
        s.open.add(T + "getEcudataConfig");
        s.open.add(T + "queryEcumonitorVersion");
        s.open.add(T + "getFault");
    }
}
