/*
 * Runs one or two phones through Phones and calls the GuandanP2p plugin on each the way its page
 * does, checking permission answers, room advertising and lookup, peer discovery, and connecting
 * to and leaving a group. Replies are matched on both the phone's "N < " prefix and the
 * callbackId. The Phones constructor resets ShadowWifiP2pAir for each test.
 */
package local.happy.guandan;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {

  private final Phones phones = new Phones();

  @After
  public void closePhones() {
    phones.close();
  }

  private void send(int phone, String id, String method, String options) throws Exception {
    // The leading number picks the phone; Phones.send removes it before reading the interface and
    // method.
    phones.send(phone + " androidBridge.postMessage {\"callbackId\":\"" + id + "\",\"pluginId\":\"GuandanP2p\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** Calls a GuandanP2p method on a phone as its page does and returns the reply. */
  private String call(int phone, String id, String method, String options) throws Exception {
    send(phone, id, method, options);
    // The prefix limits the match to scripts evaluated on that phone's WebView, because both
    // phones print replies in the same form.
    return phones.await(phone + " < ", "\"callbackId\":\"" + id + "\"");
  }

  @Test
  public void ensurePermissionsReportsTheAnswer() throws Exception {
    send(1, "1", "ensurePermissions", "{}");
    // Lets the permission request reach the activity first; answerPermissions reads the last
    // request, so one must already exist.
    phones.run(300);
    // With no leading number, the answer goes to phone 1.
    phones.send("deny");
    String denied = phones.await("\"callbackId\":\"1\"");
    assertTrue(denied, denied.contains("{\"granted\":false}"));
    send(1, "2", "ensurePermissions", "{}");
    phones.run(300);
    phones.send("grant");
    String granted = phones.await("\"callbackId\":\"2\"");
    assertTrue(granted, granted.contains("{\"granted\":true}"));
    // Once permission is granted, a third call replies without any grant or deny line, so call can
    // wait for it directly.
    assertTrue(call(1, "3", "ensurePermissions", "{}").contains("{\"granted\":true}"));
  }

  @Test
  public void roomAdvertisedOnOnePhoneIsFoundOnTheOther() throws Exception {
    String advertised = call(1, "1", "advertiseRoom", "{\"roomCode\":\"1234\"}");
    assertTrue(advertised, advertised.contains("{\"advertised\":true,\"roomCode\":\"1234\"}"));
    // timeoutMs of 300 bounds the scan; the nickname is the room code with "guandan-" in front.
    String nearby = call(2, "2", "nearbyRooms", "{\"timeoutMs\":300}");
    assertTrue(nearby, nearby.contains(
        "\"rooms\":[{\"roomCode\":\"1234\",\"nickname\":\"guandan-1234\",\"deviceAddress\":\"02:00:00:00:00:01\"}]"));
    // The roomFound listener is registered before findRoom, so the find also prints an event under
    // callbackId F.
    send(2, "F", "addListener", "{\"eventName\":\"roomFound\"}");
    String found = call(2, "3", "findRoom", "{\"roomCode\":\"1234\",\"timeoutMs\":300}");
    assertTrue(found, found.contains("{\"ok\":true,\"roomCode\":\"1234\",\"deviceAddress\":\"02:00:00:00:00:01\""));
    assertTrue(phones.await("\"callbackId\":\"F\"").contains("{\"roomCode\":\"1234\",\"deviceAddress\":\"02:00:00:00:00:01\"}"));
    // Room 9999 was never advertised, so findRoom answers ok false with NOT_FOUND after its
    // timeout rather than failing the call.
    String missing = call(2, "4", "findRoom", "{\"roomCode\":\"9999\",\"timeoutMs\":300}");
    assertTrue(missing, missing.contains("{\"ok\":false,\"error\":\"NOT_FOUND\"}"));
    // A room code that is not digits is rejected as BAD_ARGUMENTS and reported as success false.
    String bad = call(1, "5", "advertiseRoom", "{\"roomCode\":\"abc\"}");
    assertTrue(bad, bad.contains("\"success\":false") && bad.contains("BAD_ARGUMENTS"));
  }

  @Test
  public void discoverListsTheOtherPhone() throws Exception {
    // Phone 2 must exist before discovery starts, or phone 1 would find no peer.
    phones.phone(2);
    send(1, "P", "addListener", "{\"eventName\":\"peersChanged\"}");
    assertTrue(call(1, "1", "discover", "{}").contains("{\"started\":true}"));
    String event = phones.await("\"callbackId\":\"P\"");
    assertTrue(event, event.contains("{\"peers\":[{\"name\":\"phone-2\",\"address\":\"02:00:00:00:00:02\"}]}"));
    String peers = call(1, "2", "listPeers", "{}");
    assertTrue(peers, peers.contains("{\"name\":\"phone-2\",\"address\":\"02:00:00:00:00:02\",\"status\":\"3\"}"));
    assertTrue(call(1, "3", "stopDiscovery", "{}").contains("{\"stopped\":true}"));
  }

  @Test
  public void guestConnectsToTheGroupOwner() throws Exception {
    send(1, "C", "addListener", "{\"eventName\":\"connectionChanged\"}");
    String created = call(1, "1", "createGroup", "{\"roomCode\":\"1234\"}");
    assertTrue(created, created.contains("{\"created\":true,\"roomCode\":\"1234\"}"));
    // Creating the group prints a connectionChanged event on phone 1 showing it as group owner.
    String owner = phones.await("1 < ", "\"callbackId\":\"C\"");
    assertTrue(owner, owner.contains("{\"connected\":true,\"isGroupOwner\":true,\"groupOwnerAddress\":\"127.0.0.1\"}"));
    // connect replies at once; the connectionInfo that follows shows the result.
    assertTrue(call(2, "2", "connect", "{\"deviceAddress\":\"02:00:00:00:00:01\"}").contains("{\"connecting\":true}"));
    String info = call(2, "3", "connectionInfo", "{}");
    assertTrue(info, info.contains("{\"connected\":true,\"isGroupOwner\":false,\"groupOwnerAddress\":\"127.0.0.1\"}"));
    // An address that no phone uses makes connect fail with the CONNECT_FAILED error.
    String unknown = call(2, "4", "connect", "{\"deviceAddress\":\"02:00:00:00:00:09\"}");
    assertTrue(unknown, unknown.contains("CONNECT_FAILED:0"));
    assertTrue(call(1, "5", "removeGroup", "{}").contains("{\"removed\":true}"));
    // After phone 1 removes its group, phone 2 reports no connection and an empty owner address.
    String left = call(2, "6", "connectionInfo", "{}");
    assertTrue(left, left.contains("{\"connected\":false,\"isGroupOwner\":false,\"groupOwnerAddress\":\"\"}"));
  }
}
