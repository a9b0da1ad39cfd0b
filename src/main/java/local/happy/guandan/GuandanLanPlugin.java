/*
 * Connects a Capacitor web layer to a LAN room server. createRoom builds one shared LanRoomServer
 * on first use, starts it and opens a room; the other plugin methods forward room closing, guest
 * admission and host broadcasts to that same server and resolve with its result map converted to
 * JSON. Server events return through a callback that reshapes them into "roomEvent" notifications.
 * The server and the last created room code persist across calls until the plugin is destroyed.
 */
package local.happy.guandan;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@CapacitorPlugin(name = "GuandanLan")
public class GuandanLanPlugin extends Plugin {

    private LanRoomServer server;
    private Thread serverThread;
    /**
     * Default room for calls that omit roomCode; an empty string means no room is remembered.
     */
    private volatile String roomCode = "";

    /**
     * Builds the server at most once per plugin lifetime. The listener copies "type" as text (a
     * missing type becomes "null"), "roomCode" only when present, "seat" only when numeric and
     * "payload" only when it is a map, converting nested maps and lists.
     */
    private LanRoomServer ensureServer() {
        if (server == null) {
            server = new LanRoomServer((event) -> {
                JSObject out = new JSObject();
                out.put("type", String.valueOf(event.get("type")));
                Object room = event.get("roomCode");
                if (room != null) out.put("roomCode", String.valueOf(room));
                Object seat = event.get("seat");
                if (seat instanceof Number) out.put("seat", ((Number) seat).intValue());
                Object payload = event.get("payload");
                if (payload instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> payloadMap = (Map<Object, Object>) payload;
                    out.put("payload", toJsObject(payloadMap));
                }
                this.notifyListeners("roomEvent", out);
            });
        }
        return server;
    }

    @PluginMethod
    public void createRoom(PluginCall call) {
        String requested = call.getString("roomCode", "");
        LanRoomServer srv = ensureServer();
        try {
            // A server that is already running is reused, so a second room shares the listener. A
            // start failure rejects with "LISTEN_FAILED:" and the exception message.
            if (!srv.isRunning()) srv.start(0);
        } catch (Exception e) {
            call.reject("LISTEN_FAILED:" + e.getMessage());
            return;
        }
        Map<String, Object> r = srv.createRoom(requested);
        // Success requires "ok" to be exactly Boolean TRUE; otherwise the call rejects with the
        // error text, which is "null" when the map has no error.
        if (!Boolean.TRUE.equals(r.get("ok"))) {
            call.reject(String.valueOf(r.get("error")));
            return;
        }
        // Remembers the code the server returned, not the requested one, so an empty request still
        // leaves a usable default.
        this.roomCode = String.valueOf(r.get("roomCode"));
        call.resolve(toJsObject(r));
    }

    @PluginMethod
    public void closeRoom(PluginCall call) {
        // With no roomCode argument this closes the remembered room.
        String requested = call.getString("roomCode", this.roomCode);
        JSObject out = new JSObject();
        // No server means no room exists, so the call reports success.
        if (server == null) {
            out.put("ok", true);
            call.resolve(out);
            return;
        }
        Map<String, Object> r = server.closeRoom(requested);
        // The remembered code is cleared when it names this room, even when the server reports
        // that closing failed.
        if (this.roomCode.equals(requested)) this.roomCode = "";
        out.put("ok", Boolean.TRUE.equals(r.get("ok")));
        if (r.get("error") != null) out.put("error", String.valueOf(r.get("error")));
        call.resolve(out);
    }

    @PluginMethod
    public void admitGuest(PluginCall call) {
        if (server == null) {
            call.reject("NO_ROOM");
            return;
        }
        String requested = call.getString("roomCode", this.roomCode);
        String connId = call.getString("connId", "");
        // A missing seat becomes -1, and accept defaults to false, so a guest is admitted only
        // when accept is explicitly true.
        Integer seat = call.getInt("seat", -1);
        Boolean accept = call.getBoolean("accept", Boolean.FALSE);
        String reason = call.getString("reason", "");
        Map<String, Object> r = server.respondToJoin(
                requested, connId, seat == null ? -1 : seat, Boolean.TRUE.equals(accept), reason);
        call.resolve(toJsObject(r));
    }

    @PluginMethod
    public void hostMessage(PluginCall call) {
        if (server == null) {
            call.reject("NO_ROOM");
            return;
        }
        String requested = call.getString("roomCode", this.roomCode);
        Integer seat = call.getInt("seat", -1);
        JSObject payload = call.getObject("payload");
        // A missing payload is broadcast as an empty map.
        Map<String, Object> p = payload == null ? new LinkedHashMap<>() : payloadToMap(payload);
        Map<String, Object> r = server.broadcastEvent(requested, seat == null ? -1 : seat, p);
        call.resolve(toJsObject(r));
    }

    @PluginMethod
    public void getAddresses(PluginCall call) {
        JSONArray arr = new JSArray();
        // The address list is static, so it is available before any room exists; entries that are
        // not maps are dropped.
        for (Object o : LanRoomServer.localAddresses()) {
            if (o instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) o;
                arr.put(toJsObject(m));
            }
        }
        JSObject out = new JSObject();
        out.put("addresses", arr);
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Before createRoom there is nothing to query, so the call answers with empty lists.
        if (server == null) {
            JSObject out = new JSObject();
            out.put("rooms", new JSArray());
            out.put("addresses", new JSArray());
            call.resolve(out);
            return;
        }
        call.resolve(toJsObject(server.getStatus()));
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing the field makes later calls act as if no room was ever created.
        if (server != null) {
            server.stop();
            server = null;
        }
        super.handleOnDestroy();
    }

    // ---- helpers ----

    private static JSObject toJsObject(Map<?, ?> m) {
        // Recursively converts a result map into JSON. Map values become objects, and lists become
        // arrays whose map items are converted; other list items, including nested lists, are
        // added unchanged. Keys pass through String.valueOf.
        JSObject o = new JSObject();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> child = (Map<Object, Object>) v;
                o.put(String.valueOf(e.getKey()), toJsObject(child));
            } else if (v instanceof List) {
                JSONArray arr = new JSArray();
                for (Object item : (List<?>) v) {
                    if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<Object, Object> im = (Map<Object, Object>) item;
                        arr.put(toJsObject(im));
                    } else {
                        arr.put(item);
                    }
                }
                o.put(String.valueOf(e.getKey()), arr);
            } else {
                o.put(String.valueOf(e.getKey()), v);
            }
        }
        return o;
    }

    private static Map<String, Object> payloadToMap(JSObject o) {
        if (o == null) return new LinkedHashMap<>();
        // Round-trips through JSON text, and a null parse result becomes an empty map.
        Map<String, Object> m = JsonUtils.toMap(o.toString());
        return m == null ? new LinkedHashMap<>() : m;
    }
}
