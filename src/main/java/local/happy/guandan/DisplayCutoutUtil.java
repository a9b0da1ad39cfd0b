package local.happy.guandan;

import android.view.WindowManager;

/**
 * Display cutout settings for the window attributes.
 */
public final class DisplayCutoutUtil {

  private DisplayCutoutUtil() {
  }

  /** Sets the cutout mode (API 28 and later) on the attributes it is given. */
  public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
    attributes.layoutInDisplayCutoutMode = mode;
  }
}
