package local.happy.guandan;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * The LAN room server: guests on the network join the host's rooms over WebSocket, one JSON object
 * per text message (the guest protocol is in the README). Every guest action reaches the host
 * through the listener as an event Map with "type" and, where they apply, "roomCode", "seat" and
 * "payload".
 */
public class LanRoomServer {

  /** The port that start(0) takes, so a guest that knows only the host's address can reach it. */
  public static final int DEFAULT_PORT = 38410;

  private static final class Room {
    final Map<Integer, WebSocket> seated = new TreeMap<>();
    final Map<String, WebSocket> pending = new LinkedHashMap<>();
  }

  /** What the server knows of one connection; roomCode stays null until it joins an open room. */
  private static final class Guest {
    String connId;
    String roomCode;
    int seat = -1;
  }

  private final Consumer<Map<String, Object>> listener;
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  private final Random random = new Random();
  private int nextConnId = 1;
  private WebSocketServer ws;
  private int port;

  public LanRoomServer(Consumer<Map<String, Object>> listener) {
    this.listener = listener;
  }

  /** Listens on port (0 takes DEFAULT_PORT) and returns once it does; throws when it cannot. */
  public synchronized void start(int port) throws Exception {
    final int p = port == 0 ? DEFAULT_PORT : port;
    final CountDownLatch ready = new CountDownLatch(1);
    final Exception[] failure = new Exception[1];
    WebSocketServer server = new WebSocketServer(new InetSocketAddress(p)) {
      @Override public void onStart() {
        ready.countDown();
      }
      @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
          failure[0] = ex;
          ready.countDown();
        }
      }
      @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        opened(conn);
      }
      @Override public void onMessage(WebSocket conn, String message) {
        received(conn, message);
      }
      @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closed(conn);
      }
    };
    server.setReuseAddr(true);
    server.start();
    ready.await();
    if (failure[0] != null) throw failure[0];
    this.ws = server;
    this.port = p;
  }

  public synchronized boolean isRunning() {
    return ws != null;
  }

  /** Closes every room, telling its guests, and stops listening. */
  public void stop() {
    WebSocketServer server;
    synchronized (this) {
      for (String code : new ArrayList<>(rooms.keySet())) closeRoom(code);
      server = ws;
      ws = null;
    }
    // Outside the lock: the server's threads take it to report the guests' closing.
    if (server == null) return;
    try {
      server.stop(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Opens a room under code, or under a new numeric code when code is empty. */
  public synchronized Map<String, Object> createRoom(String code) {
    if (code == null || code.isEmpty()) {
      do {
        code = String.valueOf(1000 + random.nextInt(9000));
      } while (rooms.containsKey(code));
    }
    if (rooms.containsKey(code)) return map("ok", false, "error", "ROOM_EXISTS");
    rooms.put(code, new Room());
    return map("ok", true, "roomCode", code, "port", port);
  }

  /** Tells the room's guests that it closed and disconnects them. */
  public synchronized Map<String, Object> closeRoom(String code) {
    Room room = rooms.remove(code);
    if (room == null) return map("ok", false, "error", "NO_ROOM");
    List<WebSocket> guests = new ArrayList<>(room.seated.values());
    guests.addAll(room.pending.values());
    for (WebSocket conn : guests) {
      ((Guest) conn.getAttachment()).roomCode = null;
      send(conn, map("type", "closed", "roomCode", code));
      conn.close();
    }
    return map("ok", true);
  }

  /**
   * Answers the join request of connId: accepting seats the guest (seat -1 takes the lowest free
   * seat), refusing tells it the reason and disconnects it.
   */
  public synchronized Map<String, Object> respondToJoin(
      String code, String connId, int seat, boolean accept, String reason) {
    Room room = rooms.get(code);
    if (room == null) return map("ok", false, "error", "NO_ROOM");
    WebSocket conn = room.pending.get(connId);
    if (conn == null) return map("ok", false, "error", "NO_REQUEST");
    Guest guest = conn.getAttachment();
    if (!accept) {
      room.pending.remove(connId);
      guest.roomCode = null;
      send(conn, map("type", "refused", "reason", reason));
      conn.close();
      return map("ok", true, "accepted", false);
    }
    if (seat < 0) {
      seat = 0;
      while (room.seated.containsKey(seat)) seat++;
    } else if (room.seated.containsKey(seat)) {
      return map("ok", false, "error", "SEAT_TAKEN");
    }
    room.pending.remove(connId);
    room.seated.put(seat, conn);
    guest.seat = seat;
    send(conn, map("type", "joined", "roomCode", code, "seat", seat));
    return map("ok", true, "accepted", true, "seat", seat);
  }

  /** Sends payload to the guest in seat, or to every seated guest for -1. */
  public synchronized Map<String, Object> broadcastEvent(String code, int seat, Map<String, Object> payload) {
    Room room = rooms.get(code);
    if (room == null) return map("ok", false, "error", "NO_ROOM");
    int sent = 0;
    for (Map.Entry<Integer, WebSocket> e : room.seated.entrySet()) {
      if (seat >= 0 && e.getKey() != seat) continue;
      send(e.getValue(), map("type", "event", "payload", payload));
      sent++;
    }
    return map("ok", true, "sent", sent);
  }

  public synchronized Map<String, Object> getStatus() {
    List<Object> list = new ArrayList<>();
    for (Map.Entry<String, Room> e : rooms.entrySet()) {
      list.add(map("roomCode", e.getKey(),
          "seats", new ArrayList<>(e.getValue().seated.keySet()),
          "pending", new ArrayList<>(e.getValue().pending.keySet())));
    }
    return map("rooms", list, "addresses", localAddresses(), "port", port);
  }

  /** This device's non-loopback addresses on interfaces that are up: {name, address} each. */
  public static List<Map<String, Object>> localAddresses() {
    List<Map<String, Object>> out = new ArrayList<>();
    try {
      Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
      if (nifs == null) return out;
      for (NetworkInterface nif : Collections.list(nifs)) {
        if (!nif.isUp() || nif.isLoopback()) continue;
        for (InetAddress a : Collections.list(nif.getInetAddresses())) {
          if (!a.isLoopbackAddress()) out.add(map("name", nif.getName(), "address", a.getHostAddress()));
        }
      }
    } catch (SocketException ignored) {
      // No interfaces can be read: no addresses.
    }
    return out;
  }

  // ---- guest connections, called on the WebSocket server's threads ----

  private synchronized void opened(WebSocket conn) {
    Guest guest = new Guest();
    guest.connId = "c" + nextConnId++;
    conn.setAttachment(guest);
  }

  private synchronized void received(WebSocket conn, String text) {
    Guest guest = conn.getAttachment();
    Map<String, Object> msg = JsonUtils.toMap(text);
    if (msg == null || guest == null) return;
    Object type = msg.get("type");
    if (guest.roomCode == null && "join".equals(type)) {
      String code = String.valueOf(msg.get("roomCode"));
      Room room = rooms.get(code);
      if (room == null) {
        send(conn, map("type", "refused", "reason", "NO_ROOM"));
        conn.close();
        return;
      }
      guest.roomCode = code;
      room.pending.put(guest.connId, conn);
      msg.put("connId", guest.connId);
      listener.accept(map("type", "joinRequest", "roomCode", code, "payload", msg));
    } else if (guest.seat >= 0 && guest.roomCode != null && "message".equals(type)) {
      listener.accept(map("type", "message", "roomCode", guest.roomCode, "seat", guest.seat,
          "payload", msg.get("payload")));
    }
  }

  private synchronized void closed(WebSocket conn) {
    Guest guest = conn.getAttachment();
    if (guest == null || guest.roomCode == null) return;
    Room room = rooms.get(guest.roomCode);
    if (room == null) return;
    if (guest.seat >= 0) room.seated.remove(guest.seat);
    else room.pending.remove(guest.connId);
    listener.accept(map("type", "left", "roomCode", guest.roomCode,
        "seat", guest.seat >= 0 ? guest.seat : null, "payload", map("connId", guest.connId)));
    guest.roomCode = null;
  }

  private static void send(WebSocket conn, Map<String, Object> msg) {
    if (conn.isOpen()) conn.send(new JSONObject(msg).toString());
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return m;
  }
}
