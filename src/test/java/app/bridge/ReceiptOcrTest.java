/*
 * Drives NativeBridge receipt OCR end to end under Robolectric with native graphics, so Tesseract
 * reads real pixels. Each request passes a base64 data URL and an id. The tests then poll the
 * WebView's last evaluated script until the solvaren:receipt-ocr-result event for that id appears,
 * and parse its detail JSON. A second part checks that the scanner orientation switches on the
 * main looper and that the earlier orientation comes back when scanning ends.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cz.solvaren.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job J10: receipt OCR through the bridge, read by Tesseract from the bitmap's real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ReceiptOcrTest {

  @Test public void readsPrintedReceiptAndLocksScannerOrientation() throws Exception {
    // setup() runs the full activity lifecycle, so the bridge and its WebView exist before any
    // call.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    NativeBridge bridge = activity.bridge;
    byte[] png;
    // A relative name resolves inside this class's package, so receipt.png must sit in the
    // app/bridge test resources.
    try (InputStream in = getClass().getResourceAsStream("receipt.png")) {
      png = in.readAllBytes();
    }
    // The padded id " r1 " is awaited as "r1", so the bridge trims request ids before echoing
    // them.
    bridge.recognizeReceiptImage(" r1 ", dataUrl(png));
    JSONObject result = awaitResult(bridge, "r1");
    assertTrue(result.getBoolean("ok"));
    assertEquals("", result.getString("error"));
    assertTrue(result.getString("text"), result.getString("text").contains("TOTAL 123.45"));
    // Checks the decimal comma and the "Kč" diacritic, so the recognized text has to keep
    // non-ASCII characters.
    assertTrue(result.getString("text"), result.getString("text").contains("CELKEM 123,45 Kč"));
    assertTrue(bridge.hasOnDeviceReceiptOcr());

    // Starting from plain PORTRAIT lets the last assertion tell a restored orientation apart from
    // SENSOR_PORTRAIT.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    bridge.setReceiptScannerLandscape(true);
    // The orientation change only becomes visible after the main looper is drained.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    bridge.setReceiptScannerPortrait(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    // Turning portrait off goes back to the PORTRAIT set before scanning, not to SENSOR_PORTRAIT.
    bridge.setReceiptScannerPortrait(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  @Test public void reportsEachReceiptImageError() throws Exception {
    NativeBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    // Snapshot of the last script, used to prove that a blank id emits no event at all.
    String before = shadowOf(bridge.webView).getLastEvaluatedJavascript();
    // After trimming, an id of only spaces is blank, so the request is dropped without any result.
    bridge.recognizeReceiptImage("  ", dataUrl(new byte[500]));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(before, shadowOf(bridge.webView).getLastEvaluatedJavascript());

    // Anything other than a data URL is rejected as invalid_image before decoding.
    bridge.recognizeReceiptImage("a", "https://portal.example/receipt.png");
    assertEquals("invalid_image", awaitResult(bridge, "a").getString("error"));
    bridge.recognizeReceiptImage("b", dataUrl(new byte[99]));
    assertEquals("image_too_large", awaitResult(bridge, "b").getString("error"));
    bridge.recognizeReceiptImage("c", dataUrl("not a picture, only words ".repeat(8).getBytes("UTF-8")));
    assertEquals("decode_failed", awaitResult(bridge, "c").getString("error"));

    // Tesseract refuses images wider than 32767 px, so the recognizer fails.
    Bitmap wide = Bitmap.createBitmap(40_000, 8, Bitmap.Config.ARGB_8888);
    // A white fill keeps the PNG tiny. PNG ignores the quality argument, so 0 loses nothing.
    wide.eraseColor(Color.WHITE);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    wide.compress(Bitmap.CompressFormat.PNG, 0, out);
    bridge.recognizeReceiptImage("d", dataUrl(out.toByteArray()));
    JSONObject failed = awaitResult(bridge, "d");
    assertEquals("ocr_failed", failed.getString("error"));
    // Failures report ok as false next to the error code.
    assertEquals(false, failed.getBoolean("ok"));
  }

  private static String dataUrl(byte[] bytes) {
    // NO_WRAP keeps the base64 on one line, so the URL has no line breaks.
    return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /** Waits for the receipt-ocr-result event of the request and returns its detail. */
  private static JSONObject awaitResult(NativeBridge bridge, String requestId) throws Exception {
    // Recognition runs off the main thread, so the wait is polled against a 60-second deadline.
    long deadline = System.currentTimeMillis() + 60_000;
    while (true) {
      // Draining the main looper lets posted evaluateJavascript calls run.
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(bridge.webView).getLastEvaluatedJavascript();
      // Only the most recent script is seen, so the loop keeps polling until the event carrying
      // this id is the latest one.
      if (script != null && script.contains("\"solvaren:receipt-ocr-result\"")) {
        // Expects a script shaped like ...("solvaren:receipt-ocr-result",
        // {detail:{"requestId":"r1",...}})); and cuts from just after "{detail:" (8 characters) up
        // to the final "}));", which leaves the detail object.
        JSONObject detail = new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}));")));
        if (detail.getString("requestId").equals(requestId)) return detail;
      }
      // The last script is put in the error message, so a timeout shows what arrived instead.
      if (System.currentTimeMillis() > deadline) throw new AssertionError("No OCR result for " + requestId + ": " + script);
      Thread.sleep(20);
    }
  }
}
