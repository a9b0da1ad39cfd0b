package local.happy.guandan;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider (part 1 of 2): Robolectric has none, so
 * ServiceWorkerController.getInstance(), which Capacitor's bridge calls, would throw. This gives a
 * plain controller that does nothing. Loaded through robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }
}
