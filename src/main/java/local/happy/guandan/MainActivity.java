/*
 * Shows the web page in a full-screen, edge-to-edge window with hidden system bars and a
 * transparent WebView. It also registers two plugins and gives the page a hashed device code
 * through a JavaScript interface. configureWindow runs before and after super.onCreate, after 80
 * and 450 ms delays, on start, on resume and 120 ms later, and whenever focus returns, each time
 * writing the same window settings again. The WebView helpers need the bridge that super.onCreate
 * creates, so they run after it and return early when it or its WebView is null.
 */
package local.happy.guandan;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MainActivity extends BridgeActivity {

  private void configureWindow() {
    Window window = getWindow();
    // Lets content draw under the status and navigation bars instead of being inset by them.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    // Android 10 is the first level with the contrast-enforcement setters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    // Translucent flags override the bar colors set above, so they are cleared for the transparent
    // colors to apply.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    // Display cutout modes exist from API 28 (P). The short-edges mode is passed to
    // DisplayCutoutUtil with the window attributes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      DisplayCutoutUtil.setCutoutMode(window.getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
    }
    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
    controller.hide(WindowInsetsCompat.Type.systemBars());
    // A swipe shows the bars for a short time, after which they hide again.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    // Requests the same immersive, hidden-bar layout through the older system UI visibility flags
    // as well.
    window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
    );
  }

  /**
   * The page reaches this as GuandanNative.getDeviceCode() and gets a string, or "" when no code
   * can be made.
   */
  private void addDeviceCodeInterface() {
    if (bridge == null || bridge.getWebView() == null) return;
    final WebView webView = bridge.getWebView();
    webView.addJavascriptInterface(new Object() {
      @android.webkit.JavascriptInterface
      public String getDeviceCode() {
        try {
          String androidId = Settings.Secure.getString(
              webView.getContext().getContentResolver(),
              Settings.Secure.ANDROID_ID
          );
          if (androidId == null || androidId.isEmpty()) return "";
          // Only a SHA-256 hash of the UTF-8 bytes of ANDROID_ID leaves this method, not the raw
          // ID.
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          byte[] bytes = digest.digest(androidId.getBytes(StandardCharsets.UTF_8));
          StringBuilder sb = new StringBuilder(bytes.length * 2);
          for (byte b : bytes) {
            // Masking gives values 0 to 255, so byte -1 prints as "ff" and byte 10 as "0a".
            sb.append(String.format("%02x", b & 0xff));
          }
          // SHA-256 gives 32 bytes, or 64 hex characters. Keeping 32 characters returns the first
          // 16 bytes of the hash.
          return sb.substring(0, 32);
        } catch (Exception e) {
          return "";
        }
      }
    }, "GuandanNative");
  }

  private void makeWebViewTransparent() {
    if (bridge == null || bridge.getWebView() == null) return;
    WebView view = bridge.getWebView();
    // Transparent WebView and parent backgrounds with zero padding let the page fill the whole
    // edge-to-edge window.
    view.setBackgroundColor(Color.TRANSPARENT);
    view.setPadding(0, 0, 0, 0);
    View parent = (View) view.getParent();
    if (parent != null) {
      parent.setBackgroundColor(Color.TRANSPARENT);
      parent.setPadding(0, 0, 0, 0);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both plugins are registered before super.onCreate, since that call builds the bridge which
    // the later helpers read.
    registerPlugin(GuandanLanPlugin.class);
    registerPlugin(GuandanP2pPlugin.class);
    configureWindow();
    super.onCreate(savedInstanceState);
    configureWindow();
    makeWebViewTransparent();
    addDeviceCodeInterface();
    // Delayed reapplications overwrite any window setting changed after onCreate returns.
    getWindow().getDecorView().postDelayed(this::configureWindow, 80L);
    getWindow().getDecorView().postDelayed(this::configureWindow, 450L);
  }

  @Override
  public void onResume() {
    super.onResume();
    configureWindow();
    getWindow().getDecorView().postDelayed(this::configureWindow, 120L);
  }

  @Override
  public void onStart() {
    super.onStart();
    configureWindow();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only gaining focus triggers reapplication; losing it changes nothing.
    if (hasFocus) configureWindow();
  }
}
