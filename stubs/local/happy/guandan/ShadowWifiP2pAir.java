package local.happy.guandan;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Wi-Fi Direct radio, which Robolectric does not have: a shadow of WifiP2pManager
 * on top of Robolectric's own, loaded through robolectric.properties. It does the work on one
 * in-memory "air" that every channel in the process shares, each channel one device with its own
 * name and address: DNS-SD services, peer discovery, groups. A group owner's address is this
 * machine's loopback address, so a guest reaches the LAN room server there. Everything runs on the
 * channel's looper; Robolectric's setNextActionFailure makes the next action with a listener fail.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pAir extends ShadowWifiP2pManager {

  private static final int NO_FAILURE = -1;
  /** DNS name compression pointers that DNS-SD records use, and the names they stand for. */
  private static final Map<String, String> POINTERS =
      Map.of("c00c", "_tcp.local.", "c011", "local.", "c01c", "_udp.local.");

  /** One device on the air. */
  private static final class Device {
    final Context context;
    final Handler handler;
    final WifiP2pDevice self = new WifiP2pDevice();
    final List<WifiP2pServiceInfo> services = new ArrayList<>();
    final List<WifiP2pServiceRequest> requests = new ArrayList<>();
    WifiP2pManager.DnsSdServiceResponseListener dnsSdListener;
    /** The owner of this device's group; null while it is in none. */
    Device owner;

    Device(Context context, Handler handler) {
      this.context = context;
      this.handler = handler;
    }
  }

  private static final Map<Channel, Device> AIR = new LinkedHashMap<>();

  /** Empties the air; each new set of phones starts with it. */
  public static void reset() {
    AIR.clear();
    ShadowWifiP2pManager.reset();
  }

  @Override
  @Implementation
  protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
    Channel channel = super.initialize(context, looper, listener);
    Device device = new Device(context, new Handler(looper));
    int n = AIR.size() + 1;
    device.self.deviceName = "phone-" + n;
    device.self.deviceAddress = String.format(Locale.US, "02:00:00:00:00:%02x", n);
    device.self.status = WifiP2pDevice.AVAILABLE;
    AIR.put(channel, device);
    return channel;
  }

  @Implementation
  protected void addLocalService(Channel channel, WifiP2pServiceInfo service, ActionListener listener) {
    act(channel, listener, d -> {
      d.services.add(service);
      return NO_FAILURE;
    });
  }

  @Implementation
  protected void removeLocalService(Channel channel, WifiP2pServiceInfo service, ActionListener listener) {
    act(channel, listener, d -> {
      d.services.remove(service);
      return NO_FAILURE;
    });
  }

  @Implementation
  protected void discoverPeers(Channel channel, ActionListener listener) {
    act(channel, listener, d -> broadcast(d, WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
  }

  @Implementation
  protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
    act(channel, listener, d -> NO_FAILURE);
  }

  @Implementation
  protected void requestPeers(Channel channel, WifiP2pManager.PeerListListener listener) {
    Device device = AIR.get(channel);
    device.handler.post(() -> {
      ArrayList<WifiP2pDevice> peers = new ArrayList<>();
      for (Device other : AIR.values()) {
        if (other != device) peers.add(other.self);
      }
      listener.onPeersAvailable(new WifiP2pDeviceList(peers));
    });
  }

  @Implementation
  protected void setDnsSdResponseListeners(Channel channel,
      WifiP2pManager.DnsSdServiceResponseListener servListener, WifiP2pManager.DnsSdTxtRecordListener txtListener) {
    AIR.get(channel).dnsSdListener = servListener;
  }

  @Implementation
  protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
    act(channel, listener, d -> {
      d.requests.add(request);
      return NO_FAILURE;
    });
  }

  @Implementation
  protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
    act(channel, listener, d -> {
      d.requests.remove(request);
      return NO_FAILURE;
    });
  }

  /** Every other device's service that answers one of this device's requests reaches its listener. */
  @Implementation
  protected void discoverServices(Channel channel, ActionListener listener) {
    act(channel, listener, d -> {
      for (Device other : AIR.values()) {
        if (other == d || d.dnsSdListener == null) continue;
        for (WifiP2pServiceInfo service : other.services) {
          for (String record : service.getSupplicantQueryList()) {
            // "bonjour <query> <response>" in hex; a request's query ends with the query it asks.
            String[] parts = record.split(" ");
            if (parts.length == 3 && d.requests.stream().anyMatch(r -> r.getSupplicantQuery().endsWith(parts[1]))) {
              WifiP2pManager.DnsSdServiceResponseListener responses = d.dnsSdListener;
              d.handler.post(() -> responses.onDnsSdServiceAvailable(
                  label(parts[2], 0), dnsName(parts[1]), other.self));
            }
          }
        }
      }
      return NO_FAILURE;
    });
  }

  @Override
  @Implementation
  protected void createGroup(Channel channel, ActionListener listener) {
    act(channel, listener, d -> join(d, d));
  }

  /** Puts this device in the group of the device it names, which owns it. */
  @Override
  @Implementation
  protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
    act(channel, listener, d -> {
      for (Device target : AIR.values()) {
        if (target != d && target.self.deviceAddress.equals(config.deviceAddress)) {
          Device owner = target.owner == null ? target : target.owner;
          join(owner, owner);
          return join(d, owner);
        }
      }
      return WifiP2pManager.ERROR;
    });
  }

  /** An owner ends its group; any other member leaves it. */
  @Override
  @Implementation
  protected void removeGroup(Channel channel, ActionListener listener) {
    act(channel, listener, d -> {
      boolean owns = d.owner == d;
      for (Device member : AIR.values()) {
        if (member == d || (owns && member.owner == d)) join(member, null);
      }
      return NO_FAILURE;
    });
  }

  @Override
  @Implementation
  protected void requestConnectionInfo(Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
    Device device = AIR.get(channel);
    device.handler.post(() -> {
      WifiP2pInfo info = new WifiP2pInfo();
      info.groupFormed = device.owner != null;
      info.isGroupOwner = device.owner == device;
      info.groupOwnerAddress = device.owner == null ? null : InetAddress.getLoopbackAddress();
      listener.onConnectionInfoAvailable(info);
    });
  }

  /** Does the work on the device's looper, then answers the listener, or fails as Robolectric's own. */
  private static void act(Channel channel, ActionListener listener, ToIntFunction<Device> work) {
    Device device = AIR.get(channel);
    device.handler.post(() -> {
      int failure = NO_FAILURE;
      if (listener != null) {
        failure = ReflectionHelpers.getStaticField(ShadowWifiP2pManager.class, "nextActionFailure");
        ReflectionHelpers.setStaticField(ShadowWifiP2pManager.class, "nextActionFailure", NO_FAILURE);
      }
      if (failure == NO_FAILURE) failure = work.applyAsInt(device);
      if (listener == null) return;
      if (failure == NO_FAILURE) listener.onSuccess();
      else listener.onFailure(failure);
    });
  }

  private static int join(Device device, Device owner) {
    device.owner = owner;
    device.self.status = owner == null ? WifiP2pDevice.AVAILABLE : WifiP2pDevice.CONNECTED;
    return broadcast(device, WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
  }

  /**
   * Sends the action. All phones share one app process, so every phone's receiver hears it; each
   * then asks its own channel.
   */
  private static int broadcast(Device device, String action) {
    device.context.sendBroadcast(new Intent(action));
    return NO_FAILURE;
  }

  /** The label at hex position i of a DNS record: its length byte, then its bytes. */
  private static String label(String hex, int i) {
    byte[] bytes = new byte[Integer.parseInt(hex.substring(i, i + 2), 16)];
    for (int j = 0; j < bytes.length; j++) {
      bytes[j] = (byte) Integer.parseInt(hex.substring(i + 2 + 2 * j, i + 4 + 2 * j), 16);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** The dotted name at the start of a hex DNS record, its compressed end spelt out. */
  private static String dnsName(String hex) {
    StringBuilder name = new StringBuilder();
    int i = 0;
    while (!hex.startsWith("00", i) && !POINTERS.containsKey(hex.substring(i, i + 4))) {
      name.append(label(hex, i)).append('.');
      i += 2 + 2 * Integer.parseInt(hex.substring(i, i + 2), 16);
    }
    return name.append(POINTERS.getOrDefault(hex.substring(i, i + 4), "")).toString();
  }
}
