/*
 * Drives the GuandanLan plugin on phone 1 through Phones the way the page does, with real
 * WebSocket clients on DEFAULT_PORT as the guests, and checks the host's replies, the roomEvent
 * lines and what each guest receives. Each test first registers a roomEvent listener so that
 * joinRequest and message events are printed as lines that await can find. Phones destroys the
 * phones after each test, so their plugins let go of what they hold before the next test builds
 * new ones.
 */
package local.happy.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanRoomTest {

  /**
   * A new Phones per test; its print field stays null here, so every printed line goes into the
   * list that await searches.
   */
  private final Phones phones = new Phones();

  @After
  public void closePhones() {
    phones.close();
  }

  /** A guest page on another device: a plain WebSocket client that keeps what the host sends. */
  static final class Guest extends WebSocketClient {
    /**
     * Filled on the client's own thread and read by next on the test thread; LinkedBlockingQueue
     * lets next wait for a message instead of racing for it.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    Guest() throws Exception {
      // The host must already listen when this runs, so each Guest is built only after createRoom;
      // a connection not made within 5 seconds fails the test.
      super(new URI("ws://127.0.0.1:" + LanRoomServer.DEFAULT_PORT));
      assertTrue(connectBlocking(5, TimeUnit.SECONDS));
    }

    String next() throws InterruptedException {
      String message = received.poll(10, TimeUnit.SECONDS);
      // A timeout returns the text "nothing" rather than null, so assertEquals shows a readable
      // mismatch.
      return message == null ? "nothing" : message;
    }

    @Override public void onOpen(ServerHandshake handshake) { }
    @Override public void onMessage(String message) { received.add(message); }
    /**
     * A close is queued as the word "closed" after any message received before it, so tests can
     * check that a refusal or closing message came first and the disconnect followed.
     */
    @Override public void onClose(int code, String reason, boolean remote) { received.add("closed"); }
    @Override public void onError(Exception ex) { }
  }

  private void send(String id, String method, String options) throws Exception {
    // No leading number, so Phones sends this to phone 1; options is inserted as raw text and must
    // itself be valid JSON.
    phones.send("androidBridge.postMessage {\"callbackId\":\"" + id + "\",\"pluginId\":\"GuandanLan\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Calls a GuandanLan method as the page does and returns its reply. */
  private String call(String id, String method, String options) throws Exception {
    send(id, method, options);
    // Since await removes the line it returns, each callbackId is used once per test.
    return phones.await("\"callbackId\":\"" + id + "\"");
  }

  @Test
  public void guestJoinsIsSeatedAndMessagesPassBothWays() throws Exception {
    // Sent without awaiting a reply; the events it enables are found later by their "type".
    send("E", "addListener", "{\"eventName\":\"roomEvent\"}");
    String created = call("1", "createRoom", "{\"roomCode\":\"4321\"}");
    assertTrue(created, created.contains("\"ok\":true") && created.contains("\"port\":" + LanRoomServer.DEFAULT_PORT));
    Guest guest = new Guest();
    guest.send("{\"type\":\"join\",\"roomCode\":\"4321\",\"name\":\"Ann\"}");
    String request = phones.await("\"type\":\"joinRequest\"");
    // The connId is c1 because this is the first connection the server has seen since it started,
    // and the server numbers connections from 1.
    assertTrue(request, request.contains("\"name\":\"Ann\"") && request.contains("\"connId\":\"c1\""));
    // Seat -1 takes the lowest free seat, which in an empty room is 0.
    String admitted = call("2", "admitGuest", "{\"connId\":\"c1\",\"seat\":-1,\"accept\":true}");
    assertTrue(admitted, admitted.contains("\"seat\":0"));
    assertEquals("{\"type\":\"joined\",\"roomCode\":\"4321\",\"seat\":0}", guest.next());
    guest.send("{\"type\":\"message\",\"payload\":{\"play\":\"pair\"}}");
    String message = phones.await("\"type\":\"message\"");
    assertTrue(message, message.contains("\"seat\":0") && message.contains("\"payload\":{\"play\":\"pair\"}"));
    // Seat -1 sends to every seated guest, so with one guest seated, sent is 1.
    String sent = call("3", "hostMessage", "{\"seat\":-1,\"payload\":{\"deal\":[1,2]}}");
    assertTrue(sent, sent.contains("\"sent\":1"));
    assertEquals("{\"type\":\"event\",\"payload\":{\"deal\":[1,2]}}", guest.next());
    String addresses = call("6", "getAddresses", "{}");
    // Only the start of the reply is checked, because the address list depends on the machine's
    // network interfaces.
    assertTrue(addresses, addresses.contains("\"success\":true,\"data\":{\"addresses\":["));
    String status = call("4", "status", "{}");
    assertTrue(status, status.contains("{\"roomCode\":\"4321\",\"seats\":[0],\"pending\":[]}"));
    String closed = call("5", "closeRoom", "{}");
    assertTrue(closed, closed.contains("\"ok\":true"));
    // The room's guests get the closed message before their connection is closed, so it arrives
    // ahead of "closed".
    assertEquals("{\"type\":\"closed\",\"roomCode\":\"4321\"}", guest.next());
    assertEquals("closed", guest.next());
  }

  @Test
  public void refusesWhatTheRulesForbid() throws Exception {
    send("E", "addListener", "{\"eventName\":\"roomEvent\"}");
    // Admitting before any room exists fails with NO_ROOM, and the page sees it as success false.
    String noRoom = call("1", "admitGuest", "{\"connId\":\"c1\",\"accept\":true}");
    assertTrue(noRoom, noRoom.contains("\"success\":false") && noRoom.contains("NO_ROOM"));
    String created = call("2", "createRoom", "{}");
    // Empty options give a generated code of 1000 plus a number below 9000, so it always has four
    // digits, from 1000 to 9999.
    assertTrue(created, created.matches(".*\"roomCode\":\"\\d{4}\".*"));
    String code = created.replaceAll(".*\"roomCode\":\"(\\d+)\".*", "$1");
    String again = call("3", "createRoom", "{\"roomCode\":\"" + code + "\"}");
    assertTrue(again, again.contains("\"success\":false") && again.contains("ROOM_EXISTS"));

    Guest lost = new Guest();
    // No room "0000" was created, and generated codes never go below 1000, so the join is refused
    // with NO_ROOM and the connection closed.
    lost.send("{\"type\":\"join\",\"roomCode\":\"0000\"}");
    assertEquals("{\"type\":\"refused\",\"reason\":\"NO_ROOM\"}", lost.next());
    assertEquals("closed", lost.next());

    Guest first = new Guest();
    first.send("{\"type\":\"join\",\"roomCode\":\"" + code + "\"}");
    // The lost guest took c1, so the next two connections are c2 and c3.
    phones.await("joinRequest", "\"connId\":\"c2\"");
    Guest second = new Guest();
    second.send("{\"type\":\"join\",\"roomCode\":\"" + code + "\"}");
    phones.await("joinRequest", "\"connId\":\"c3\"");
    call("4", "admitGuest", "{\"connId\":\"c2\",\"seat\":2,\"accept\":true}");
    // Seat 2 is named and already held by c2, so the request fails with SEAT_TAKEN and c3 stays
    // pending, which lets it still be refused below.
    String taken = call("5", "admitGuest", "{\"connId\":\"c3\",\"seat\":2,\"accept\":true}");
    assertTrue(taken, taken.contains("\"ok\":false,\"error\":\"SEAT_TAKEN\""));
    String refused = call("6", "admitGuest", "{\"connId\":\"c3\",\"accept\":false,\"reason\":\"full\"}");
    assertTrue(refused, refused.contains("\"ok\":true"));
    assertEquals("{\"type\":\"refused\",\"reason\":\"full\"}", second.next());
    assertEquals("closed", second.next());
    String status = call("7", "status", "{}");
    // The refusal removed c3 from pending, so only seat 2 remains.
    assertTrue(status, status.contains("\"seats\":[2],\"pending\":[]"));
  }
}
