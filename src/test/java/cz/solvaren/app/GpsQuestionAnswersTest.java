/*
 * Robolectric tests that answer the GPS question notification 1103 the way a user would. Each test
 * replays a button's saved broadcast intent, optionally with typed reply text. It then checks what
 * the day store, the pending places, the work intervals and the reminder notification 1101 hold.
 * Before each test the app is started at local noon with the shared recording fixture. Three fixes
 * at the unknown place, 20, 15 and 10 minutes ago, make a stay that raises the question. The
 * default time zone is put back after each test, because the fixture replaces it.
 */
package cz.solvaren.app;

import static cz.solvaren.app.GpsRecordingTest.MIN;
import static cz.solvaren.app.GpsRecordingTest.UNKNOWN;
import static cz.solvaren.app.GpsRecordingTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import app.bridge.DayRecordStore;
import app.bridge.NativeBridge;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C8: the buttons of the GPS questions store their answer and dismiss the question. */
@RunWith(RobolectricTestRunner.class)
public class GpsQuestionAnswersTest {
  /**
   * Captured before setUp's start call swaps the default zone, so restoreZone can put the real one
   * back.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Application app;
  private SharedPreferences store;
  private NotificationManager notifications;
  private long arrivedAt;

  @Before public void setUp() throws Exception {
    app = GpsRecordingTest.start(12, "[]");
    store = app.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
    notifications = app.getSystemService(NotificationManager.class);
    // A stay at an unknown place asks its question.
    arrivedAt = System.currentTimeMillis() - 20 * MIN;
    // Fixes at arrivedAt, +5 and +10 minutes, so the stay spans ten minutes and all three fixes
    // lie in the past.
    for (long time = arrivedAt; time <= arrivedAt + 10 * MIN; time += 5 * MIN) {
      DayRecordStore.addPoint(app, fix(UNKNOWN[0], UNKNOWN[1], 8f, time), NativeBridge.readGpsConfig(app));
    }
  }

  @After public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /** Presses a button of the question as the notification's own intent carries it. */
  private void press(int button, Bundle typed) throws Exception {
    // Null would mean the stay raised no question; the next line would then throw
    // NullPointerException.
    Notification question = shadowOf(notifications).getNotification(1103);
    Intent intent = shadowOf(question.actions[button].actionIntent).getSavedIntent();
    // Attaches the typed Bundle under the action's RemoteInput result keys, as the system does
    // when text is entered in the notification; button 1 carries the worksite-name input.
    if (typed != null) RemoteInput.addResultsToIntent(question.actions[button].getRemoteInputs(), intent, typed);
    app.sendBroadcast(intent);
    // Runs the queued broadcast so the receiver has finished before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String reminderTitle() {
    Notification reminder = shadowOf(notifications).getNotification(1101);
    return reminder == null ? null : reminder.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test public void namedWorksiteAnswerIsStoredAndDismissesTheQuestion() throws Exception {
    Bundle typed = new Bundle();
    // The leading and trailing spaces check that the stored name is trimmed: "  Oprava střechy "
    // is expected back as "Oprava střechy".
    typed.putCharSequence("gpsUnknownWorksiteName", "  Oprava střechy ");
    press(1, typed);
    assertNull(shadowOf(notifications).getNotification(1103));
    assertEquals(0, DayRecordStore.filterPendingPlaces(DayRecordStore.loadPendingPlaces(store)).length());
    assertEquals("Oprava střechy", DayRecordStore.loadCurrentVisits(app).getJSONObject(0).getString("label"));
    JSONObject worksite = DayRecordStore.loadPendingWorksite(app);
    assertEquals("Oprava střechy", worksite.getString("name"));
    // Both the worksite suggestion and the first work interval start at the arrival time, not at
    // the moment the button was pressed.
    assertEquals(arrivedAt, worksite.getLong("suggestedAt"));
    assertEquals(arrivedAt, DayRecordStore.loadWorkIntervals(store).getJSONObject(0).getLong("startAt"));
  }

  @Test public void blankNameFailedSaveAndOtherAnswers() throws Exception {
    // No name typed: nothing stored, the question stays and the app is suggested.
    press(1, null);
    assertNotNull(shadowOf(notifications).getNotification(1103));
    assertEquals("Faktury & Výkazy – doplň název", reminderTitle());
    // "Později" keeps the place waiting.
    press(3, null);
    assertNull(shadowOf(notifications).getNotification(1103));
    // Unlike the named answer, "later" leaves the place in the filtered pending list, marked with
    // its answer.
    assertEquals("later", DayRecordStore.filterPendingPlaces(DayRecordStore.loadPendingPlaces(store)).getJSONObject(0).getString("answer"));
    // An answer to a place no longer waiting does not save and says so.
    app.sendBroadcast(new Intent(app, GpsQuestionActionReceiver.class).setAction("cz.solvaren.app.GPS_UNKNOWN_PRIVATE")
        .putExtra("suggestedAt", 42L).putExtra("gpsQuestionNotificationId", 1103));
    // suggestedAt 42 matches no waiting place, so the receiver reports the failed save through the
    // reminder title.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Faktury & Výkazy – odpověď se neuložila", reminderTitle());
    // The project-details question's ignore is kept by its attention id.
    app.sendBroadcast(new Intent(app, GpsQuestionActionReceiver.class).setAction("cz.solvaren.app.GPS_PROJECT_DETAILS_IGNORE")
        .putExtra("attentionId", "att-5"));
    shadowOf(Looper.getMainLooper()).idle();
    // Answers are kept in one JSON object in the store, keyed by attention id.
    assertEquals("ignore", new JSONObject(store.getString("attentionAnswers", "{}")).getJSONObject("att-5").getString("action"));
  }
}
