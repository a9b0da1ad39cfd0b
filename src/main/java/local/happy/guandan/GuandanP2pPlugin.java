/*
 * Bridges Android Wi-Fi Direct to a Capacitor web page. A host advertises a room code as a DNS-SD
 * service; joiners search for that service and then connect to the device address it came from.
 * All work goes through one WifiP2pManager and Channel made in load. The methods that use them
 * check both for null first, and all but stopDiscovery reject the call when either is missing. A
 * broadcast receiver turns system broadcasts into page events and keeps the peer list current;
 * createGroup, discover and connect register it, while removeGroup, stopDiscovery and destroy drop
 * it. Room searches fill a shared list from DNS-SD callbacks and answer only after a main-thread
 * timeout.
 */
package local.happy.guandan;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Android 原生 Wi-Fi Direct（WifiP2pManager）插件。
 *
 * 导出给 JS：
 * - ensurePermissions()  申请定位/附近设备权限
 * - advertiseRoom({roomCode})  通过 DNS-SD 服务广播房间码
 * - createGroup({roomCode})  建群并把房间码通过 DNS-SD 服务广播
 * - discover()               开始扫描对等设备
 * - connect({deviceAddress}) 连接指定设备
 * - connectionInfo()         取当前群信息（是否组主、组主 IP）
 * - removeGroup()            移除本地服务并退群
 * - stopDiscovery()          停止扫描
 * - listPeers()              返回已发现的设备
 * - nearbyRooms({timeoutMs}) 收集附近的房间
 * - findRoom({roomCode, timeoutMs})  按房间码查找房间
 *
 * 事件：
 * - peersChanged / connectionChanged / stateChanged / selfChanged / roomFound
 */
@CapacitorPlugin(
    name = "GuandanP2p",
    permissions = {
        @Permission(strings = { Manifest.permission.ACCESS_FINE_LOCATION }, alias = "location"),
        @Permission(strings = { Manifest.permission.NEARBY_WIFI_DEVICES }, alias = "nearby")
    }
)
public class GuandanP2pPlugin extends Plugin {

  private static final String TAG = "GuandanP2p";
  // 用于广播/发现房间码的 DNS-SD 服务类型
  private static final String SERVICE_TYPE = "_guandan._tcp";
  // Key of the TXT record holding the room code; the text-record listeners do nothing, so searches
  // read the code from the instance name instead.
  private static final String TXT_ROOM = "room";

  private WifiP2pManager manager;
  private WifiP2pManager.Channel channel;
  private BroadcastReceiver receiver;
  // Guards registerReceiver against registering twice and unregisterReceiver against removing a
  // receiver that is not registered.
  private boolean receiverRegistered = false;

  // 当前广播的房间码
  private String roomCode = "";
  // The service that removeGroup unregisters. Each advertise call removes and replaces it.
  private WifiP2pDnsSdServiceInfo localService = null;

  // 最近一次扫描到的设备
  // Filled on the main thread and read on the plugin thread, so each iteration holds its lock.
  private final List<Map<String, String>> discovered =
      Collections.synchronizedList(new ArrayList<>());
  private final Map<String, String> serviceNames = new HashMap<>();

  @Override
  public void load() {
    Context ctx = getContext();
    manager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
    // getSystemService may return null, which leaves channel null as well; later methods test
    // both.
    if (manager != null) {
      // Binding the channel to the main looper delivers all manager callbacks on the main thread.
      // The null third argument means no listener for a lost channel.
      channel = manager.initialize(ctx, Looper.getMainLooper(), null);
    }
  }

  @PluginMethod
  public void ensurePermissions(PluginCall call) {
    // API 33 (TIRAMISU) and up ask for the nearby-devices permission, while older levels ask for
    // fine location. For example, API 32 yields "location".
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "nearby" : "location";
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      // The answer arrives later in permissionsCallback, which is found by its name, so the call
      // stays open until then.
      requestPermissionForAlias(alias, call, "permissionsCallback");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("granted", true);
    call.resolve(ret);
  }

  @PermissionCallback
  private void permissionsCallback(PluginCall call) {
    JSObject ret = new JSObject();
    // Repeats the same alias choice so the result reports the permission that was actually
    // requested. A denial resolves with granted false and never rejects.
    String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "nearby" : "location";
    ret.put("granted", getPermissionState(alias) == PermissionState.GRANTED);
    call.resolve(ret);
  }

  /** 通过 DNS-SD 服务广播房间码（不建群）。 */
  @PluginMethod
  public void advertiseRoom(PluginCall call) {
    // Keeps only ASCII digits, so "rm 12-34" becomes "1234". Input with no digits becomes "" and
    // is rejected.
    final String code = digitsOnly(call.getString("roomCode", ""));
    if (code.isEmpty() || manager == null || channel == null) {
      call.reject("BAD_ARGUMENTS");
      return;
    }
    Map<String, String> txt = new HashMap<>();
    txt.put(TXT_ROOM, code);
    // Removing the previous registration first means the field always points at the newest
    // service, which is the one removeGroup unregisters.
    if (localService != null) manager.removeLocalService(channel, localService, null);
    // Gives the instance name "guandan-1234", whose digits nearbyRooms and findRoom read back as
    // the room code.
    localService = WifiP2pDnsSdServiceInfo.newInstance(serviceInstanceName(code), SERVICE_TYPE, txt);
    manager.addLocalService(channel, localService, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        // roomCode changes only after registration succeeds. On failure the old value stays and
        // the framework reason is appended, as in "ADVERTISE_FAILED:2".
        roomCode = code;
        JSObject ret = new JSObject();
        ret.put("advertised", true);
        ret.put("roomCode", code);
        call.resolve(ret);
      }
      @Override public void onFailure(int reason) {
        call.reject("ADVERTISE_FAILED:" + reason);
      }
    });
  }

  /** 建群：建群后本机成为组主（GO）。 */
  @PluginMethod
  public void createGroup(PluginCall call) {
    if (manager == null || channel == null) {
      call.reject("WIFI_P2P_UNAVAILABLE");
      return;
    }
    // Registered before the group is made so the connection broadcast that follows reaches the
    // receiver.
    registerReceiver();
    // The code is stored as given, not filtered to digits. An empty code skips advertising and
    // only creates the group.
    String code = call.getString("roomCode", "");
    this.roomCode = code;
    // 用 DNS-SD 服务把房间码广播出去，让加入方能按码找群。
    if (!code.isEmpty()) {
      Map<String, String> txt = new HashMap<>();
      txt.put(TXT_ROOM, code);
      if (localService != null) manager.removeLocalService(channel, localService, null);
      localService = WifiP2pDnsSdServiceInfo.newInstance("guandan-" + code, SERVICE_TYPE, txt);
      // 在 createGroup 之前注册本地服务
      manager.addLocalService(channel, localService, null);
    }
    // The call's outcome rests only on group creation. The service registration above has no
    // listener, so its failure goes unreported.
    manager.createGroup(channel, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        JSObject ret = new JSObject();
        ret.put("created", true);
        ret.put("roomCode", roomCode);
        call.resolve(ret);
        // 建群完成后推送一次连接信息
        notifyConnectionInfo();
      }
      @Override public void onFailure(int reason) {
        call.reject("CREATE_GROUP_FAILED:" + reason);
      }
    });
  }

  /** 开始扫描对等设备，立即返回 started。 */
  @PluginMethod
  public void discover(PluginCall call) {
    if (manager == null || channel == null) {
      call.reject("WIFI_P2P_UNAVAILABLE");
      return;
    }
    registerReceiver();
    // Cleared before scanning, so listPeers returns an empty list until the first PEERS_CHANGED
    // broadcast refills it.
    discovered.clear();

    // 对等体扫描；结果由 PEERS_CHANGED 广播更新
    manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        Log.i(TAG, "discoverPeers ok");
      }
      @Override public void onFailure(int reason) {
        Log.w(TAG, "discoverPeers failed: " + reason);
      }
    });

    // Resolves at once whatever discoverPeers reports; failures are only logged, and results reach
    // the page only through peersChanged events.
    JSObject ret = new JSObject();
    ret.put("started", true);
    call.resolve(ret);
  }

  /** 建链到指定设备（按 deviceAddress 已发现的 peer）。 */
  @PluginMethod
  public void connect(PluginCall call) {
    String addr = call.getString("deviceAddress", "");
    if (addr.isEmpty() || manager == null || channel == null) {
      call.reject("BAD_ARGUMENTS");
      return;
    }
    registerReceiver();
    WifiP2pConfig cfg = new WifiP2pConfig();
    cfg.deviceAddress = addr;
    // groupOwnerIntent runs from 0 to 15. Zero leaves group ownership to the other side, which
    // fits a host that made its own group in createGroup.
    cfg.groupOwnerIntent = 0; // 倾向于成为客户端
    manager.connect(channel, cfg, new WifiP2pManager.ActionListener() {
      // Success means only that the request was accepted. Whether a group formed shows up later in
      // a connectionChanged event.
      @Override public void onSuccess() {
        JSObject ret = new JSObject();
        ret.put("connecting", true);
        call.resolve(ret);
      }
      @Override public void onFailure(int reason) {
        call.reject("CONNECT_FAILED:" + reason);
      }
    });
  }

  /** 返回当前群信息：是否已成群、是否组主、组主 IP。 */
  @PluginMethod
  public void connectionInfo(PluginCall call) {
    if (manager == null || channel == null) {
      call.reject("WIFI_P2P_UNAVAILABLE");
      return;
    }
    // Answers with the same shape that connectionChanged events carry, built by describe.
    manager.requestConnectionInfo(channel, info -> call.resolve(describe(info)));
  }

  /** 移除本地 DNS-SD 服务并取消当前群。 */
  @PluginMethod
  public void removeGroup(PluginCall call) {
    if (manager == null || channel == null) {
      call.reject("WIFI_P2P_UNAVAILABLE");
      return;
    }
    // The service is removed before leaving the group and regardless of how group removal ends.
    if (localService != null) {
      manager.removeLocalService(channel, localService, null);
      localService = null;
    }
    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        // The receiver is dropped only on success. After a failure it stays registered and events
        // keep arriving.
        unregisterReceiver();
        JSObject ret = new JSObject();
        ret.put("removed", true);
        call.resolve(ret);
      }
      @Override public void onFailure(int reason) {
        // 失败时也 resolve，并带上原因
        JSObject ret = new JSObject();
        // reason is the integer failure code from WifiP2pManager, passed through unchanged.
        ret.put("removed", false);
        ret.put("reason", reason);
        call.resolve(ret);
      }
    });
  }

  /** 停止扫描（不断群）。 */
  @PluginMethod
  public void stopDiscovery(PluginCall call) {
    if (manager != null && channel != null) {
      // No listener is given, so the stop result is not checked; the call always resolves with
      // stopped true.
      manager.stopPeerDiscovery(channel, null);
    }
    // Also ends stateChanged, connectionChanged and selfChanged events until some method registers
    // the receiver again. An existing group is not touched.
    unregisterReceiver();
    JSObject ret = new JSObject();
    ret.put("stopped", true);
    call.resolve(ret);
  }

  /** 把当前已发现的设备列表返回给 JS。 */
  @PluginMethod
  public void listPeers(PluginCall call) {
    // Reads the list last written by updatePeers. Status is the numeric WifiP2pDevice status
    // turned into a string, which the peersChanged event leaves out.
    JSONArray arr = new JSArray();
    synchronized (discovered) {
      for (Map<String, String> p : discovered) {
        JSObject o = new JSObject();
        o.put("name", p.get("name"));
        o.put("address", p.get("address"));
        o.put("status", p.get("status"));
        arr.put(o);
      }
    }
    JSObject ret = new JSObject();
    ret.put("peers", arr);
    call.resolve(ret);
  }

  /**
   * 发现附近所有 GUANDAN 房间（基于 DNS-SD 服务发现）。
   * 在 timeoutMs（默认 4000）内收集到的服务回调，解析出房间码后返回。
   * 返回 { ok, rooms: [ { roomCode, nickname, deviceAddress } ] }
   */
  @PluginMethod
  public void nearbyRooms(PluginCall call) {
    // Falls back to 4000 ms when timeoutMs is absent.
    final int timeoutMs = call.getInt("timeoutMs", 4000);
    if (manager == null || channel == null) {
      call.reject("WIFI_P2P_UNAVAILABLE");
      return;
    }
    // Both nearbyRooms and findRoom clear and fill this one list and install their own response
    // listener, so a second search started before the first times out wipes what the first had
    // collected.
    discoveredServices.clear();

    // 监听服务回调：服务实例名中的数字即房间码
    manager.setDnsSdResponseListeners(channel,
      (instanceName, registrationType, device) -> {
        // "guandan-5678" yields "5678". A name with no digits yields "" and is skipped.
        String room = codeFromServiceName(instanceName);
        if (room.isEmpty()) return;
        Map<String, String> m = new HashMap<>();
        m.put("roomCode", room);
        m.put("name", instanceName);
        m.put("address", device == null ? "" : device.deviceAddress);
        // Appended without deduplication, so a room reported more than once appears more than once
        // in the result.
        discoveredServices.add(m);
      },
      (instanceName, txtRecord, device) -> { /* 文本回调本方案未用 */ });

    // If the request or the discovery fails, the call is rejected with the reason; the page then
    // ignores the timeout's later answer.
    WifiP2pManager.ActionListener rejectOnFailure = new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() { }
      @Override public void onFailure(int reason) { call.reject("DISCOVER_FAILED:" + reason); }
    };
    // Removing the previous request keeps repeated searches from piling up requests on the
    // channel.
    if (serviceRequest != null) manager.removeServiceRequest(channel, serviceRequest, null);
    serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(SERVICE_TYPE);
    // Request and discovery are issued together without waiting for each other, and either failure
    // rejects the call.
    manager.addServiceRequest(channel, serviceRequest, rejectOnFailure);
    manager.discoverServices(channel, rejectOnFailure);

    // The main-thread timer fires after timeoutMs even after a rejection and resolves with
    // whatever was collected, which may be an empty rooms list.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      JSONArray arr = new JSArray();
      synchronized (discoveredServices) {
        for (Map<String, String> m : discoveredServices) {
          JSObject o = new JSObject();
          o.put("roomCode", m.get("roomCode"));
          o.put("nickname", m.get("name"));
          o.put("deviceAddress", m.get("address"));
          arr.put(o);
        }
      }
      JSObject ret = new JSObject();
      ret.put("ok", true);
      ret.put("rooms", arr);
      call.resolve(ret);
    }, timeoutMs);
  }

  /**
   * 按房间码查找房间：DNS-SD 发现带目标房间码的服务，返回其设备地址。
   * 返回 { ok, roomCode, deviceAddress, from } 或 { ok:false, error }。
   */
  @PluginMethod
  public void findRoom(PluginCall call) {
    // Uses the same digit filter as advertiseRoom and defaults to a 6000 ms wait. A code with no
    // digits is rejected.
    final String wantedCode = digitsOnly(call.getString("roomCode", ""));
    final int timeoutMs = call.getInt("timeoutMs", 6000);
    if (wantedCode.isEmpty() || manager == null || channel == null) {
      call.reject("BAD_ARGUMENTS");
      return;
    }
    discoveredServices.clear();

    // Replaces any listener that nearbyRooms installed, so only this search's callback runs from
    // now on.
    manager.setDnsSdResponseListeners(channel,
      (instanceName, registrationType, device) -> {
        String room = codeFromServiceName(instanceName);
        if (room.isEmpty()) return;
        Map<String, String> m = new HashMap<>();
        m.put("roomCode", room);
        m.put("name", instanceName);
        m.put("address", device == null ? "" : device.deviceAddress);
        discoveredServices.add(m);
        // The event fires on each matching response that carries a device, before the timeout, so
        // the page can start connecting early while the call itself still waits.
        if (room.equals(wantedCode) && device != null) {
          // 命中，通知 JS
          notifyListeners("roomFound", new JSObject()
            .put("roomCode", room)
            .put("deviceAddress", device.deviceAddress));
        }
      },
      (instanceName, txtRecord, device) -> { /* 文本回调未用 */ });

    if (serviceRequest != null) manager.removeServiceRequest(channel, serviceRequest, null);
    serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(SERVICE_TYPE);
    // A failure rejects the call with the reason; the page then ignores the later NOT_FOUND.
    manager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
      @Override public void onSuccess() {
        // Unlike nearbyRooms, discovery starts only after the service request is accepted.
        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
          @Override public void onSuccess() { }
          @Override public void onFailure(int reason) { call.reject("DISCOVER_FAILED:" + reason); }
        });
      }
      @Override public void onFailure(int reason) { call.reject("DISCOVER_FAILED:" + reason); }
    });

    // Resolves with the first matching entry in arrival order. Its deviceAddress is "" if that
    // response carried no device.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // 在已收集的服务中找匹配房间码的服务
      Map<String, String> target = null;
      synchronized (discoveredServices) {
        for (Map<String, String> m : discoveredServices) {
          if (wantedCode.equals(m.get("roomCode"))) { target = m; break; }
        }
      }
      JSObject ret = new JSObject();
      if (target != null) {
        ret.put("ok", true);
        ret.put("roomCode", target.get("roomCode"));
        ret.put("deviceAddress", target.get("address"));
        ret.put("from", "dns-sd");
      } else {
        ret.put("ok", false);
        ret.put("error", "NOT_FOUND");
      }
      call.resolve(ret);
    }, timeoutMs);
  }

  // Holds the latest DNS-SD request so the next search can remove it before adding its own.
  private WifiP2pDnsSdServiceRequest serviceRequest = null;
  // 已收集到的本地服务回调，供 nearbyRooms / findRoom 在 postDelayed 后读取
  private final List<Map<String, String>> discoveredServices =
      Collections.synchronizedList(new ArrayList<>());

  private void registerReceiver() {
    if (receiverRegistered) return;
    // A new receiver instance is built on each registration, and unregisterReceiver drops the
    // reference.
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
          // A missing extra gives -1, which reports enabled false, just like any state other than
          // ENABLED.
          int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
          JSObject o = new JSObject();
          o.put("enabled", state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
          notifyListeners("stateChanged", o);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
          // 必须调用 requestPeers，否则广播后 peer 列表不会更新、discovered 永远为空。
          if (manager == null) return;
          // requestPeers answers asynchronously on the channel's main looper, and updatePeers
          // rebuilds the list from that answer.
          manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
            @Override public void onPeersAvailable(WifiP2pDeviceList peers) {
              updatePeers(peers);
            }
          });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
          // Any connection change, whether the group formed or dissolved, sends a fresh
          // connectionChanged event with the queried info.
          notifyConnectionInfo();
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
          WifiP2pDevice dev = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
          if (dev != null) {
            JSObject o = new JSObject()
              .put("name", dev.deviceName)
              .put("address", dev.deviceAddress);
            notifyListeners("selfChanged", o);
          }
        }
      }

      // Runs on the main thread, while listPeers may iterate the same list on the plugin thread.
      private void updatePeers(WifiP2pDeviceList peers) {
        JSONArray arr = new JSArray();
        // Replaced wholesale, so peers that vanish from the framework list vanish here too. One
        // lock covers the fill and the event's copy, so the event sends exactly this list.
        synchronized (discovered) {
          discovered.clear();
          if (peers != null) {
            for (WifiP2pDevice d : peers.getDeviceList()) {
              Map<String, String> m = new HashMap<>();
              m.put("name", d.deviceName);
              m.put("address", d.deviceAddress);
              m.put("status", String.valueOf(d.status));
              discovered.add(m);
            }
          }
          for (Map<String, String> p : discovered) {
            JSObject o = new JSObject();
            o.put("name", p.get("name"));
            o.put("address", p.get("address"));
            arr.put(o);
          }
        }
        // The event is sent after the lock is released and carries name and address only.
        notifyListeners("peersChanged", new JSObject().put("peers", arr));
      }
    };
    IntentFilter f = new IntentFilter();
    f.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    f.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    f.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    f.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    getContext().registerReceiver(receiver, f);
    receiverRegistered = true;
  }

  private void unregisterReceiver() {
    if (receiverRegistered && receiver != null) {
      try {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. It is ignored so the flag and reference are still reset.
        getContext().unregisterReceiver(receiver);
      } catch (IllegalArgumentException ignored) {
      }
      receiverRegistered = false;
      receiver = null;
    }
  }

  // Asynchronous; the event goes out from the channel's looper once the framework answers.
  private void notifyConnectionInfo() {
    if (manager == null || channel == null) return;
    manager.requestConnectionInfo(channel, info -> notifyListeners("connectionChanged", describe(info)));
  }

  // A null info yields only connected false. A missing owner address becomes "" so the page always
  // gets a string.
  private JSObject describe(WifiP2pInfo info) {
    JSObject o = new JSObject();
    if (info == null) {
      o.put("connected", false);
      return o;
    }
    o.put("connected", info.groupFormed);
    o.put("isGroupOwner", info.isGroupOwner);
    o.put("groupOwnerAddress", info.groupOwnerAddress == null ? "" : info.groupOwnerAddress.getHostAddress());
    return o;
  }

  // Keeps only '0' to '9', so other digit characters such as full-width ones are dropped. null
  // gives "".
  private static String digitsOnly(String s) {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') sb.append(c);
    }
    return sb.toString();
  }

  /** 从服务实例名中提取房间码（取其中的数字）。 */
  private static String codeFromServiceName(String name) {
    // Takes every digit anywhere in the name, so "guandan-12a3" gives "123".
    if (name == null) return "";
    return digitsOnly(name);
  }

  private static String serviceInstanceName(String code) {
    return "guandan-" + code;
  }

  @Override
  protected void handleOnDestroy() {
    // Dropped before the base teardown so no broadcast reaches a plugin being destroyed.
    unregisterReceiver();
    super.handleOnDestroy();
  }
}
