package local.happy.guandan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The README's start, and the stand-in for the phones and their pages: launches MainActivity under
 * Robolectric as one or more phones and plays the page's part and no more. Each line of standard
 * input names a JavaScript interface that a phone's WebView holds, its method and the argument
 * ("androidBridge.postMessage {...}", "GuandanNative.getDeviceCode"), or answers a pending
 * permission request ("grant" / "deny"); a leading number picks the phone (1 when absent). It
 * prints each return value ("N = value") and every script evaluated on a phone's WebView
 * ("N < script"), one line each, while the main looper runs in real time, and ends at the end of
 * input. Tests make their calls through the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class Phones {

  private final List<ActivityController<MainActivity>> phones = new ArrayList<>();
  /** Every line printed in a test and not yet taken by await. */
  private final List<String> output = new ArrayList<>();
  private PrintStream out;
  private long clock = System.nanoTime();

  public Phones() {
    ShadowWebViewProvider.EVALUATED.clear();
    ShadowWifiP2pAir.reset();
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Phones.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    out = System.out;
    // A phone has an ANDROID_ID: 64 random bits in hex.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    String end = new String("end of input");
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception e) {
        System.err.println(e);
      }
      lines.add(end);
    });
    reader.setDaemon(true);
    reader.start();
    phone(1);
    for (String line; (line = lines.poll(10, TimeUnit.MILLISECONDS)) != end; ) {
      try {
        if (line != null && !line.isBlank()) send(line);
      } catch (Exception e) {
        print("! " + line + ": " + e);
      }
      run(0);
    }
    run(500);
    close();
  }

  /** Phone n (from 1), starting phones up to it. */
  public MainActivity phone(int n) {
    while (phones.size() < n) phones.add(Robolectric.buildActivity(MainActivity.class).setup());
    return phones.get(n - 1).get();
  }

  /** Runs one input line: "[phone] interface.method [argument]", or "[phone] grant" / "deny". */
  public void send(String line) throws Exception {
    String[] words = line.trim().split("\\s+", 2);
    int n = 1;
    if (words[0].matches("\\d+")) {
      n = Integer.parseInt(words[0]);
      words = words[1].trim().split("\\s+", 2);
    }
    MainActivity activity = phone(n);
    String argument = words.length > 1 ? words[1] : null;
    if (words[0].equals("grant") || words[0].equals("deny")) {
      answerPermissions(activity, words[0].equals("grant"));
      return;
    }
    String[] names = words[0].split("\\.", 2);
    Object target = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(names[0]);
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(names[1]) && method.getParameterCount() == (argument == null ? 0 : 1)) {
        method.setAccessible(true);
        Object result = argument == null ? method.invoke(target) : method.invoke(target, argument);
        if (method.getReturnType() != void.class) print(n + " = " + result);
        return;
      }
    }
    throw new NoSuchMethodException(words[0]);
  }

  private static void answerPermissions(MainActivity activity, boolean granted) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    if (granted) app.grantPermissions(request.requestedPermissions);
    else app.denyPermissions(request.requestedPermissions);
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The system's answer, as it reaches the activity: this also ends the request it holds open.
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
  }

  /** Runs the main looper in real time for ms, printing the scripts evaluated meanwhile. */
  public void run(long ms) throws InterruptedException {
    long until = System.currentTimeMillis() + ms;
    do {
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
      clock = now;
      for (Map.Entry<WebView, String> e; (e = ShadowWebViewProvider.EVALUATED.poll()) != null; ) {
        for (int i = 0; i < phones.size(); i++) {
          if (phones.get(i).get().getBridge().getWebView() == e.getKey()) print((i + 1) + " < " + e.getValue());
        }
      }
      if (ms > 0) Thread.sleep(5);
    } while (System.currentTimeMillis() < until);
  }

  /** Runs the phones until a line printed holds every text, takes that line and returns it. */
  public String await(String... texts) throws InterruptedException {
    long until = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < until) {
      for (String line : output) {
        if (Arrays.stream(texts).allMatch(line::contains)) {
          output.remove(line);
          return line;
        }
      }
      run(10);
    }
    throw new AssertionError("no line with " + Arrays.toString(texts) + " in " + output);
  }

  /** Destroys every phone, so its plugins let go of what they hold. */
  public void close() {
    for (ActivityController<MainActivity> phone : phones) phone.pause().stop().destroy();
    phones.clear();
  }

  private void print(String line) {
    if (out != null) out.println(line);
    else output.add(line);
  }
}
