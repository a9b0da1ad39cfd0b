/*
 * Checks on phone 1 under Robolectric how MainActivity sets up its window, WebView and plugins,
 * and what GuandanNative.getDeviceCode returns. The window checks read flags, cutout mode and
 * colours straight off the activity. The device code is fetched with a Phones input line and read
 * back from the printed "N = value" line.
 */
package local.happy.guandan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Used as a mask: tests compare flags & FULLSCREEN_FLAGS, so other window flags do not affect
   * the result.
   */
  private static final int FULLSCREEN_FLAGS =
      WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

  private final Phones phones = new Phones();

  @After
  public void closePhones() {
    phones.close();
  }

  @Test
  public void startsFullscreenEdgeToEdgeWithBothPlugins() {
    MainActivity activity = phones.phone(1);
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge.getPlugin("GuandanLan"));
    assertNotNull(bridge.getPlugin("GuandanP2p"));
    Window window = activity.getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    assertEquals(FULLSCREEN_FLAGS, attributes.flags & FULLSCREEN_FLAGS);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
    assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
    assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
    // The behaviour is read through a new controller over the same window and decor view, so it
    // shows what the activity set.
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        new WindowInsetsControllerCompat(window, window.getDecorView()).getSystemBarsBehavior());
    WebView webView = bridge.getWebView();
    assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
    // The WebView's parent must have a ColorDrawable background, or the cast throws.
    assertEquals(Color.TRANSPARENT, ((ColorDrawable) ((View) webView.getParent()).getBackground()).getColor());
  }

  @Test
  public void windowSettingsComeBackWhenFocusIsGainedNotLost() {
    MainActivity activity = phones.phone(1);
    Window window = activity.getWindow();
    window.clearFlags(FULLSCREEN_FLAGS);
    // With the flags cleared, losing focus must leave them cleared, so the settings come back only
    // when focus is gained.
    activity.onWindowFocusChanged(false);
    assertEquals(0, window.getAttributes().flags & FULLSCREEN_FLAGS);
    activity.onWindowFocusChanged(true);
    assertEquals(FULLSCREEN_FLAGS, window.getAttributes().flags & FULLSCREEN_FLAGS);
  }

  @Test
  public void deviceCodeIsTheStartOfTheSha256OfAndroidIdOrEmpty() throws Exception {
    // Set before phones.send creates phone 1, so the activity sees this ANDROID_ID.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "0123456789abcdef");
    phones.send("GuandanNative.getDeviceCode");
    // Phones prints the return value after "1 = "; the expected code is 32 hex characters fixed by
    // this ANDROID_ID.
    assertEquals("1 = 9f9f5111f7b27a781f1f1ddde5ebc2dd", phones.await("1 = "));
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "");
    phones.send("GuandanNative.getDeviceCode");
    // An empty ANDROID_ID gives an empty code, so the line ends right after "1 = "; the earlier
    // line was already taken by await, so this cannot match it.
    assertEquals("1 = ", phones.await("1 = "));
  }
}
