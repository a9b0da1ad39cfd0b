package local.happy.guandan;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider (part 2 of 2), on top of Robolectric's ShadowWebView:
 * an installed WebView package, which Capacitor's bridge checks, and a record of every script
 * evaluated on a WebView, which the start (Phones) prints. Loaded through robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowWebViewProvider extends ShadowWebView {

  /** Every script evaluated so far, with its WebView, oldest first; Phones takes them off. */
  public static final Queue<Map.Entry<WebView, String>> EVALUATED = new ConcurrentLinkedQueue<>();

  @RealObject private WebView webView;

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.39";
    return info;
  }

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    EVALUATED.add(new AbstractMap.SimpleEntry<>(webView, script));
  }
}
