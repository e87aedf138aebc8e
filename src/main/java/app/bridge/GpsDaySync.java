/*
 * Uploads per-day GPS records to a sync server and keeps process-wide sync progress in static
 * volatile fields, most of them written under the class monitor. The start methods check the GPS
 * config and set the running flags under that monitor before starting worker threads. pushDay
 * builds a payload with buildDayPayload, skips days whose SHA-256 signature is unchanged, and
 * posts it with a token from refreshAccessToken, retrying once on 401. syncMissingDays compares
 * the local dates from collectDayDates with the server inventory and re-pushes the gaps.
 * pullChanges applies server deletions, and getStatusJson reports the counters.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gps.GpsBackgroundTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every field is shared by all callers in the process. Static
 * synchronized methods lock GpsDaySync.class, the same monitor the synchronized blocks use, so a
 * long pushDay delays the start methods' flag checks.
 */
public abstract class GpsDaySync {
  /**
   * Set under the class lock when a current-day upload thread starts. While it is true, further
   * requests only set dayUploadQueued.
   */
  public static volatile boolean dayUploadRunning;

  /**
   * Records that a current-day request arrived while an upload was running. It is reset to false
   * whenever a new upload thread is claimed.
   */
  public static volatile boolean dayUploadQueued;

  /**
   * Set under the class lock by startFullSync so that a second call does not start another
   * sync-all thread. clearSyncState resets it.
   */
  public static volatile boolean fullSyncRunning;

  /**
   * Returns without effect when server sync is off or paused. Otherwise it starts at most one
   * current-day thread at a time and turns overlapping calls into the single queued flag.
   */
  public static void startCurrentDaySyncIfEnabled(@NonNull Context context) {
    JSONObject config = NativeBridge.readGpsConfig(context);

    if (!config.optBoolean("gpsServerSyncEnabled", false) || config.optBoolean("dataSyncPaused", false)) {
      return;
    }

    // The thread gets the application context instead of the caller's context, so it does not keep
    // a shorter-lived context alive.
    Context applicationContext = context.getApplicationContext();

    // The check and the set happen under one lock, so two concurrent callers cannot both see false
    // and both start a thread.
    synchronized (GpsDaySync.class) {
      if (dayUploadRunning) {
        dayUploadQueued = true;
        return;
      }

      dayUploadRunning = true;
      dayUploadQueued = false;
    }

    Thread thread = new Thread(
      new GpsBackgroundTask(applicationContext, 3),
      "mv-gps-sync-current"
    );
    thread.start();
  }

  /**
   * Wall-clock start of the current full sync in epoch milliseconds. A forced call during a
   * running sync also resets it.
   */
  public static volatile long fullSyncStartedAt;

  /**
   * Epoch milliseconds when the last full sync completed. Zero while a sync is running or after a
   * reset.
   */
  public static volatile long fullSyncCompletedAt;

  /**
   * Progress counters reported by getStatusJson. startFullSync and clearSyncState zero them.
   */
  public static volatile int syncTotal;

  public static volatile int syncProcessed;

  public static volatile int syncSucceeded;

  /**
   * Failure count. syncMissingDays raises it to at least the number of days the server still
   * lacks.
   */
  public static volatile int syncFailed;

  public static volatile boolean fullSyncForced;

  /**
   * Set by syncMissingDays after it compares local dates against the server inventory. A new or
   * forced full sync clears it.
   */
  public static volatile boolean verified;

  public static volatile long verifiedAt;

  /**
   * Number of distinct valid dates in the last server inventory that syncMissingDays read.
   */
  public static volatile int serverTotal;

  /**
   * Number of missing days that pushDay accepted in the last syncMissingDays pass.
   */
  public static volatile int retriedMissing;

  /**
   * JSON array text of the dates still missing on the server. getStatusJson parses it and falls
   * back to an empty array if parsing fails.
   */
  @NonNull

  public static volatile String missingDates = "[]";

  /**
   * Cached bearer token; the empty string means no usable token. It is cleared on 401 responses so
   * that refreshAccessToken fetches a new one.
   */
  public static volatile String accessToken = "";

  /**
   * Epoch millisecond after which the cached token is refreshed. A value of zero forces a refresh
   * on the next call.
   */
  public static volatile long accessTokenExpiresAt;

  /**
   * Starts the sync-all thread if none is running. If one is running and force is set, it only
   * resets the start time and the verification fields, and the existing thread keeps its counters.
   */
  public static void startFullSync(@NonNull Context context, boolean force) {
    JSONObject config = NativeBridge.readGpsConfig(context);

    if (!config.optBoolean("gpsServerSyncEnabled", false) || config.optBoolean("dataSyncPaused", false)) {
      return;
    }

    synchronized (GpsDaySync.class) {
      if (fullSyncRunning) {
        if (force) {
          fullSyncForced = true;
          fullSyncStartedAt = System.currentTimeMillis();
          verified = false;
          verifiedAt = 0L;
          missingDates = "[]";
        }
        return;
      }

      // Every counter is reset inside the lock, so getStatusJson, which holds the same monitor,
      // never reports a mix of old and new values.
      fullSyncRunning = true;
      fullSyncStartedAt = System.currentTimeMillis();
      fullSyncCompletedAt = 0L;
      syncTotal = 0;
      syncProcessed = 0;
      syncSucceeded = 0;
      syncFailed = 0;
      fullSyncForced = force;
      verified = false;
      verifiedAt = 0L;
      serverTotal = 0;
      retriedMissing = 0;
      missingDates = "[]";
    }

    Context applicationContext = context.getApplicationContext();
    Thread thread = new Thread(
      new StartupTask(applicationContext, force, 2),
      "mv-gps-sync-all"
    );
    thread.start();
  }

  /**
   * Delegates with forceRawRoute false, so the finalized-and-synced shortcut and the
   * unchanged-signature shortcut both apply.
   */
  public static synchronized boolean syncDay(@NonNull Context context, @Nullable String date, @Nullable JSONObject dayRecord) {
    return pushDay(context, date, dayRecord, false);
  }

  /**
   * Returns true when the day needs no upload or the server accepted it: deleted, finalized and
   * synced, unchanged signature, 2xx, or 409. Returns false when sync is disabled, the date is
   * malformed, there is no token, on other statuses, or on any exception. forceRawRoute skips both
   * shortcuts.
   */
  public static synchronized boolean pushDay(
    @NonNull Context context,
    @Nullable String date,
    @Nullable JSONObject dayRecord,
    boolean forceRawRoute
  ) {
    JSONObject config = NativeBridge.readGpsConfig(context);

    if (!config.optBoolean("gpsServerSyncEnabled", false) || config.optBoolean("dataSyncPaused", false)) {
      return false;
    }

    // Only the yyyy-MM-dd digit shape is checked, so a string like 2024-13-45 still passes.
    if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
      return false;
    }

    // A locally deleted day counts as done, so callers tally it as a success.
    if (DayRecordStore.isDayDeleted(context, date)) {
      return true;
    }

    if (!forceRawRoute) {
      JSONObject finalizedDay = loadFinalizedDay(context, date);

      // Finalized days already marked synced are skipped unless a review has reopened them.
      if (finalizedDay.optBoolean("finalized", false) && finalizedDay.optBoolean("synced", false) && !finalizedDay.optBoolean("reviewOpen", false)) {
        return true;
      }
    }

    try {
      String accessToken = refreshAccessToken(context);

      if (accessToken.isEmpty()) {
        return false;
      }

      // The payload also contains capturedAt, which is removed before hashing (see the next
      // comment).
      JSONObject payload = buildDayPayload(context, date, dayRecord);
      // The signature is computed without the capture time so unchanged days are not resent.
      Object capturedAt = payload.remove("capturedAt");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The hash covers the payload text without capturedAt. Any change to visits, summary or
      // draft changes the signature and causes a resend.
      byte[] hash = digest.digest(payload.toString().getBytes(StandardCharsets.UTF_8));
      String payloadSignature = "full-v3-finalized:" + Base64.encodeToString(hash, Base64.NO_WRAP);
      SharedPreferences sent = context.getSharedPreferences("solvaren-gps-sent", Context.MODE_PRIVATE);

      // The sent preferences store the last accepted signature, keyed by date.
      if (!forceRawRoute && payloadSignature.equals(sent.getString(date, ""))) {
        return true;
      }

      // capturedAt is put back, so the server still receives the capture time that was left out of
      // the hash.
      payload.put("capturedAt", capturedAt);

      HttpURLConnection connection = openApiConnection("/api/sync/v2/gps-day", "POST", accessToken);
      writeJsonBody(connection, payload);
      int status = connection.getResponseCode();
      // The response body is consumed before disconnecting, and any failure while reading it is
      // ignored.
      drainResponse(connection);
      connection.disconnect();

      // On 401 the cached token fields are cleared first; otherwise refreshAccessToken would
      // return the same rejected token. The local variable shadows the field, which is why the
      // field is named explicitly. The request is retried once, and a second failure status falls
      // through to return false.
      if (status == 401) {
        GpsDaySync.accessToken = "";
        accessTokenExpiresAt = 0L;
        accessToken = refreshAccessToken(context);

        if (accessToken.isEmpty()) {
          return false;
        }

        connection = openApiConnection("/api/sync/v2/gps-day", "POST", accessToken);
        writeJsonBody(connection, payload);
        status = connection.getResponseCode();
        drainResponse(connection);
        connection.disconnect();
      }

      // The signature is stored only after a 2xx response, so a failed upload is retried on the
      // next call.
      if (status >= 200 && status < 300) {
        sent.edit().putString(date, payloadSignature).apply();
        JSONObject finalizedDay = loadFinalizedDay(context, date);
        boolean changed = false;

        // The synced mark is set only on finalized days without an open review, which matches the
        // skip condition near the top of this method.
        if (finalizedDay.optBoolean("finalized", false) && !finalizedDay.optBoolean("reviewOpen", false)) {
          try {
            finalizedDay.put("synced", true);
            changed = true;
          } catch (JSONException ignored) {
            changed = false;
          }
        }

        JSONArray persistentHistory = finalizedDay.optJSONArray("persistentPlaceHistory");

        if (persistentHistory != null && persistentHistory.length() > 0 && !finalizedDay.optBoolean("placeHistorySynced", false)) {
          try {
            finalizedDay.put("placeHistorySynced", true);
            changed = true;
          } catch (JSONException ignored) {
          }
        }

        // The finalized record is rewritten only when a flag actually changed.
        if (changed) {
          saveFinalizedDay(context, date, finalizedDay);
        }

        return true;
      }

      // A 409 marks the day deleted locally and drops its signature. Returning true lets callers
      // count it as handled.
      if (status == 409) {
        DayRecordStore.markDayDeleted(context, date);
        sent.edit().remove(date).apply();
        return true;
      }

      return false;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Dates that do not match the yyyy-MM-dd shape are ignored silently. commit writes the record
   * synchronously before returning.
   */
  public static void saveFinalizedDay(@NonNull Context context, @Nullable String date, @NonNull JSONObject record) {
    if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
      context
        .getSharedPreferences("solvaren-gps-finalized-days", Context.MODE_PRIVATE)
        .edit()
        .putString(date, record.toString())
        .commit();
    }
  }

  /**
   * Pushes every local day the server inventory lacks, fetches the inventory again, and stores the
   * remaining gap as the verification result. For example, with local dates 05-01, 05-02 and 05-03
   * and server date 05-02, it pushes 05-01 and 05-03. If the server then lists only 05-01 and
   * 05-02, missingDates becomes [05-03]. Inventory failures propagate as exceptions.
   */
  public static void syncMissingDays(@NonNull Context context) throws IOException, JSONException {
    LinkedHashSet<String> localDates = collectDayDates(context);
    LinkedHashSet<String> serverDates = parseServerDays(fetchServerDayInventory(context));
    ArrayList<String> missing = subtractDays(localDates, serverDates);

    if (!missing.isEmpty()) {
      int retried = 0;

      for (String date : missing) {
        // The deleted mark is checked again here because other threads, for example pullChanges,
        // can mark days deleted after the dates were collected.
        if (DayRecordStore.isDayDeleted(context, date)) {
          continue;
        }

        // forceRawRoute is true so that a stored matching signature does not hide a day the server
        // does not have.
        if (pushDay(context, date, findLocalDayRecord(context, date), true)) {
          retried++;
        }
      }

      synchronized (GpsDaySync.class) {
        retriedMissing = retried;
      }

      // Both sides are collected again, so the result reflects the retries and any local changes
      // made meanwhile.
      serverDates = parseServerDays(fetchServerDayInventory(context));
      localDates = collectDayDates(context);
      missing = subtractDays(localDates, serverDates);
    }

    JSONArray missingJson = new JSONArray();

    for (String date : missing) {
      missingJson.put(date);
    }

    synchronized (GpsDaySync.class) {
      verified = true;
      verifiedAt = System.currentTimeMillis();
      serverTotal = serverDates.size();
      missingDates = missingJson.toString();

      if (!missing.isEmpty()) {
        // The count is only ever raised here. For example, with syncFailed at 1 and 3 days still
        // missing, it becomes 3, and with syncFailed at 5 and 3 missing, it stays 5.
        syncFailed = Math.max(syncFailed, missing.size());
      }
    }
  }

  /**
   * Reads the server change feed after the stored revision cursor and marks each gps_day delete as
   * deleted locally. It stops silently on a missing token, a failure status, an empty body or any
   * exception.
   */
  public static void pullChanges(@NonNull Context context) {
    try {
      String accessToken = refreshAccessToken(context);

      if (accessToken.isEmpty()) {
        return;
      }

      SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-sync", Context.MODE_PRIVATE);
      long cursor = prefs.getLong("syncV2Revision", 0L);

      // At most 10 pages of 200 changes are read per call, so at most 2000 changes. Later changes
      // wait for the next call.
      for (int page = 0; page < 10; page++) {
        String requestPath = "/api/sync/v2/changes?after=" + cursor + "&limit=200";
        HttpURLConnection connection = openApiConnection(requestPath, "GET", accessToken);
        int status = connection.getResponseCode();
        // The error stream may be null; readStream turns null into an empty string, and the
        // empty-body check below then ends the call.
        InputStream errorStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String body = readStream(errorStream);
        connection.disconnect();

        if (status == 401) {
          GpsDaySync.accessToken = "";
          accessTokenExpiresAt = 0L;
          accessToken = refreshAccessToken(context);

          if (accessToken.isEmpty()) {
            return;
          }

          connection = openApiConnection(requestPath, "GET", accessToken);
          status = connection.getResponseCode();
          errorStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
          body = readStream(errorStream);
          connection.disconnect();
        }

        if (status < 200 || status >= 300 || body == null || body.trim().isEmpty()) {
          return;
        }

        JSONObject response = new JSONObject(body);
        JSONArray changes = response.optJSONArray("changes");

        if (changes != null) {
          for (int index = 0; index < changes.length(); index++) {
            JSONObject change = changes.optJSONObject(index);

            if (change == null) {
              continue;
            }

            // The cursor only moves forward. For example, revisions 12, 9 and 15 on one page leave
            // it at 15.
            cursor = Math.max(cursor, change.optLong("revision", 0L));
            String entityType = change.optString("entityType", "");
            String action = change.optString("action", "");

            if ("gps_day".equals(entityType) && "delete".equals(action)) {
              String entityKey = change.optString("entityKey", "");

              // Keys not shaped like yyyy-MM-dd are ignored, so unusual keys never reach the day
              // store.
              if (entityKey.matches("\\d{4}-\\d{2}-\\d{2}")) {
                DayRecordStore.markDayDeleted(context, entityKey);
              }
            }
          }
        }

        cursor = Math.max(cursor, response.optLong("revision", cursor));
        // The cursor is saved after each page, so a failure on a later page keeps the progress
        // already made.
        prefs.edit().putLong("syncV2Revision", cursor).apply();

        // Stopping on an empty page prevents an endless loop if the server keeps reporting hasMore
        // with no changes.
        if (!response.optBoolean("hasMore", false) || changes == null || changes.length() == 0) {
          break;
        }
      }

      synchronized (DayRecordStore.class) {
        // Waits until the day store is not in use.
      }
    } catch (Exception ignored) {
    }
  }

  @NonNull
  public static JSONObject fetchServerDayInventory(@NonNull Context context) throws IOException, JSONException {
    String accessToken = refreshAccessToken(context);

    if (accessToken.isEmpty()) {
      throw new IllegalStateException("missing_access_token");
    }

    // Today is the device's default-time-zone date. Locale.US keeps the digits ASCII, matching the
    // yyyy-MM-dd checks elsewhere.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    String inventoryPath = "/api/sync/v2/gps-days?from=2000-01-01&to=" + today;
    HttpURLConnection connection = openApiConnection(inventoryPath, "GET", accessToken);
    int status = connection.getResponseCode();
    InputStream errorStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
    String body = readStream(errorStream);
    connection.disconnect();

    if (status == 401) {
      GpsDaySync.accessToken = "";
      accessTokenExpiresAt = 0L;
      accessToken = refreshAccessToken(context);

      if (accessToken.isEmpty()) {
        throw new IllegalStateException("missing_access_token");
      }

      connection = openApiConnection(inventoryPath, "GET", accessToken);
      status = connection.getResponseCode();
      errorStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      body = readStream(errorStream);
      connection.disconnect();
    }

    if (status < 200 || status >= 300 || body == null || body.trim().isEmpty()) {
      throw new IllegalStateException("server_inventory_failed_" + status);
    }

    return new JSONObject(body);
  }

  @Nullable
  public static JSONObject findLocalDayRecord(@NonNull Context context, @NonNull String date) {
    JSONArray reports = GpsAutoReports.loadSavedReports(context);

    for (int index = reports.length() - 1; index >= 0; index--) {
      JSONObject record = reports.optJSONObject(index);

      if (record != null && date.equals(record.optString("date", ""))) {
        return record;
      }
    }

    return null;
  }

  @NonNull
  public static LinkedHashSet<String> collectDayDates(@NonNull Context context) {
    LinkedHashSet<String> dates = new LinkedHashSet<>();
    String todayDate = DayRecordStore.loadCurrentSummary(context).optString("date", "");

    if (todayDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
      dates.add(todayDate);
    }

    dates.addAll(DayRecordStore.loadStoredDayDates(context));
    dates.addAll(loadFinalizedDayDates(context));

    JSONArray currentVisits = DayRecordStore.loadCurrentVisits(context);
    for (int index = 0; index < currentVisits.length(); index++) {
      JSONObject visit = currentVisits.optJSONObject(index);
      String date = visit == null ? "" : visit.optString("date", "");

      if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
        dates.add(date);
      }
    }

    dates.removeIf(date -> DayRecordStore.isDayDeleted(context, date));
    return dates;
  }

  @NonNull
  public static LinkedHashSet<String> loadFinalizedDayDates(@NonNull Context context) {
    LinkedHashSet<String> dates = new LinkedHashSet<>();
    Map<String, ?> all = context
      .getSharedPreferences("solvaren-gps-finalized-days", Context.MODE_PRIVATE)
      .getAll();

    for (String date : all.keySet()) {
      if (date.matches("\\d{4}-\\d{2}-\\d{2}") && hasDayData(context, date)) {
        dates.add(date);
      }
    }

    return dates;
  }

  @NonNull
  public static LinkedHashSet<String> parseServerDays(@NonNull JSONObject inventory) {
    LinkedHashSet<String> dates = new LinkedHashSet<>();
    JSONArray days = inventory.optJSONArray("days");

    if (days == null) {
      return dates;
    }

    for (int index = 0; index < days.length(); index++) {
      JSONObject day = days.optJSONObject(index);
      String date = day == null ? "" : day.optString("date", "");

      if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
        dates.add(date);
      }
    }

    return dates;
  }

  @NonNull
  public static ArrayList<String> subtractDays(
    @NonNull LinkedHashSet<String> localDates,
    @NonNull LinkedHashSet<String> serverDates
  ) {
    ArrayList<String> missing = new ArrayList<>();

    for (String date : localDates) {
      if (!serverDates.contains(date)) {
        missing.add(date);
      }
    }

    Collections.sort(missing);
    return missing;
  }

  /**
   * Returns the cached token while it is unexpired. Otherwise it exchanges the stored refresh
   * token, saves the rotated one, and caches the new access token. An empty string means no token
   * is available. Being synchronized on the class, concurrent callers perform at most one exchange
   * at a time.
   */
  public static synchronized String refreshAccessToken(@NonNull Context context)
    throws IOException, JSONException {
    long now = System.currentTimeMillis();

    if (!accessToken.isEmpty() && now < accessTokenExpiresAt) {
      return accessToken;
    }

    String refreshToken = SecureSessionStore.loadRefreshToken(context);

    if (refreshToken.isEmpty()) {
      return "";
    }

    // An empty bearer makes openApiConnection omit the Authorization header; this request
    // authenticates through its body.
    HttpURLConnection connection = openApiConnection("/auth/refresh", "POST", "");
    JSONObject request = new JSONObject();
    request.put("refreshToken", refreshToken);
    writeJsonBody(connection, request);

    int status = connection.getResponseCode();
    InputStream errorStream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
    String body = readStream(errorStream);
    connection.disconnect();

    // A failure status returns empty without touching the stored refresh token.
    if (status < 200 || status >= 300) {
      return "";
    }

    JSONObject payload = new JSONObject(body);
    String newAccessToken = payload.optString("accessToken", "");
    String newRefreshToken = payload.optString("refreshToken", "");

    // Nothing is saved unless both tokens are present. A partial response leaves the previous
    // refresh token in place.
    if (newAccessToken.isEmpty() || newRefreshToken.isEmpty()) {
      return "";
    }

    SecureSessionStore.saveRefreshToken(context, newRefreshToken);
    accessToken = newAccessToken;
    // The access token is reused for eight minutes.
    accessTokenExpiresAt = now + 480000L;
    return accessToken;
  }

  @NonNull
  public static HttpURLConnection openApiConnection(
    @NonNull String path,
    @NonNull String method,
    @NonNull String bearerToken
  ) throws IOException {
    // The system property solvaren.sync.url points the app at another server; tests set it.
    URL url = new URL(System.getProperty("solvaren.sync.url", "https://sync.example") + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "SyncClientAndroid/1.8.03");

    if (!bearerToken.isEmpty()) {
      connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
    }

    if ("POST".equals(method) || "PUT".equals(method)) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    }

    return connection;
  }

  /**
   * Fixed-length streaming mode must be set before getOutputStream, and the body is sized in UTF-8
   * bytes rather than characters. For example, {"a":"é"} is 10 bytes but 9 characters.
   */
  public static void writeJsonBody(@NonNull HttpURLConnection connection, @NonNull JSONObject json) throws IOException {
    byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(body.length);

    try (OutputStream outputStream = connection.getOutputStream()) {
      outputStream.write(body);
    }
  }

  @Nullable
  public static String readStream(@Nullable InputStream stream) throws IOException {
    if (stream == null) {
      return "";
    }

    StringBuilder builder = new StringBuilder();

    try (BufferedReader reader = new BufferedReader(
      new InputStreamReader(stream, StandardCharsets.UTF_8)
    )) {
      String line;

      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }

    return builder.toString();
  }

  /**
   * Reads the error stream for status 400 and above, otherwise the input stream, then closes it.
   * Every failure, including a second response-code call, is swallowed.
   */
  public static void drainResponse(@NonNull HttpURLConnection connection) {
    try {
      InputStream stream = connection.getResponseCode() >= 400
        ? connection.getErrorStream()
        : connection.getInputStream();

      if (stream != null) {
        while (stream.read() != -1) {
          // Reads the body to its end.
        }
      }

      if (stream != null) {
        stream.close();
      }
    } catch (Exception ignored) {
    }
  }

  @NonNull
  public static JSONObject buildDayPayload(
    @NonNull Context context,
    @NonNull String date,
    @Nullable JSONObject dayRecord
  ) throws JSONException {
    JSONArray currentVisits = DayRecordStore.loadCurrentVisits(context);
    JSONArray visits = new JSONArray();

    for (int index = 0; index < currentVisits.length(); index++) {
      JSONObject visit = currentVisits.optJSONObject(index);

      if (visit != null && date.equals(visit.optString("date", ""))) {
        visits.put(visit);
      }
    }

    JSONObject currentSummary = DayRecordStore.loadCurrentSummary(context);
    JSONObject summary;
    JSONArray route;

    if (date.equals(currentSummary.optString("date", ""))) {
      summary = currentSummary;
      route = DayRecordStore.loadCurrentRoute(context);
    } else {
      summary = new JSONObject();
      route = new JSONArray();

      // Derived values for past days. For example, visits arriving at 1000 and leaving at 5000,
      // and arriving at 800 without leftAt, give startedAt 800 and endedAt 5000. distanceKm is the
      // largest per-visit value, not a sum.
      long startedAt = 0;
      long endedAt = 0;
      double distance = 0;

      for (int index = 0; index < visits.length(); index++) {
        JSONObject visit = visits.optJSONObject(index);

        if (visit == null) {
          continue;
        }

        long visitStartedAt = visit.optLong("arrivedAt", 0L);
        long visitEndedAt = Math.max(visitStartedAt, visit.optLong("leftAt", visitStartedAt));
        // A startedAt of zero means unset, so the first visit always seeds it. After that, only a
        // positive earlier arrival replaces it.
        startedAt = startedAt == 0 || (visitStartedAt > 0 && visitStartedAt < startedAt) ? visitStartedAt : startedAt;
        endedAt = Math.max(endedAt, visitEndedAt);
        distance = Math.max(distance, visit.optDouble("distanceKm", 0.0));
      }

      summary.put("date", date);
      summary.put("startedAt", startedAt);
      summary.put("endedAt", endedAt);
      summary.put("distanceKm", distance);
      summary.put("derived", true);
    }

    JSONObject storedDay = DayRecordStore.loadStoredDay(context, date);

    // A stored snapshot summary replaces the derived one for past days. The stored visits replace
    // the filtered current visits only when the snapshot has a visits array.
    if (!date.equals(currentSummary.optString("date", "")) && storedDay.optJSONObject("summary") != null) {
      summary = storedDay.getJSONObject("summary");
      JSONArray storedRoute = storedDay.optJSONArray("route");
      JSONArray storedVisits = storedDay.optJSONArray("visits");
      route = storedRoute == null ? new JSONArray() : storedRoute;

      if (storedVisits != null) {
        visits = storedVisits;
      }
    }

    JSONArray localRoute = new JSONArray();
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    double distanceM = 0;
    boolean firstPoint = true;

    for (int index = 0; index < route.length(); index++) {
      JSONObject point = route.optJSONObject(index);
      // A point's time comes from time, falling back to at. Points with neither, or with a time of
      // zero or less, are dropped.
      long at = point == null ? 0L : point.optLong("time", point.optLong("at", 0L));

      // The point's calendar day is taken in the device's default time zone, so points after
      // midnight local time belong to the next date.
      if (at <= 0L || !date.equals(dateFormat.format(new Date(at)))) {
        continue;
      }

      try {
        // Each kept point is copied, so the segment fields written below do not change the loaded
        // route.
        JSONObject localPoint = new JSONObject(point.toString());
        // The first kept point gets a segment of zero because its stored segment leads from a
        // point that was dropped. For example, segments 50, 120 and 80 become 0, 120 and 80, with
        // running totals 0, 120 and 200.
        double segmentM = firstPoint ? 0.0 : Math.max(0.0, localPoint.optDouble("segmentM", 0.0));
        distanceM += segmentM;
        localPoint.put("segmentM", Math.round(segmentM));
        localPoint.put("distanceTotalM", Math.round(distanceM));
        localRoute.put(localPoint);
        firstPoint = false;
      } catch (JSONException ignored) {
        // The point is skipped.
      }
    }

    route = localRoute;
    summary.put("date", date);

    if (route.length() > 0) {
      double gpsRouteDistanceM = 0.0;

      for (int index = 0; index < route.length(); index++) {
        JSONObject routePoint = route.optJSONObject(index);

        if (routePoint != null) {
          gpsRouteDistanceM += Math.max(0.0, routePoint.optDouble("segmentM", 0.0));
        }
      }

      // Uses the rounded per-point segments and rounds to 0.1 km. For example, 1234 m gives 12.34,
      // which rounds to 12 and becomes 1.2 km.
      double gpsRouteDistanceKm = Math.round(gpsRouteDistanceM / 100.0) / 10.0;
      summary.put("distanceKm", gpsRouteDistanceKm);
      summary.put("totalDistanceKm", gpsRouteDistanceKm);
      summary.put("routePointCount", route.length());
    }

    summary.put("rawRouteSyncSuppressed", true);
    summary.put("rawRouteRetentionMode", "current-day-local-only");

    // Route points are not sent; only the summary carries the route distances.
    route = new JSONArray();

    // Finalized-day details are merged last, so place history, road summaries and locked values
    // override what was computed above.
    mergeStoredDayDetails(context, date, summary);

    JSONObject payload = new JSONObject();
    payload.put("deviceId", getOrCreateDeviceId(context));
    payload.put("date", date);
    payload.put("visits", visits);
    payload.put("route", route);
    payload.put("summary", summary);
    // JSONObject.NULL keeps the autoDraft key present as a JSON null when there is no local
    // record.
    payload.put("autoDraft", dayRecord == null ? JSONObject.NULL : dayRecord);
    payload.put("capturedAt", System.currentTimeMillis());
    return payload;
  }

  /**
   * Copies finalized-day details into the summary. Three independent try blocks mean that a
   * failure in one of them (place history, server road summary, finalized metadata) does not skip
   * the others.
   */
  public static void mergeStoredDayDetails(
    @NonNull Context context,
    @NonNull String date,
    @NonNull JSONObject summary
  ) {
    JSONObject finalizedDay = loadFinalizedDay(context, date);

    try {
      JSONArray history = finalizedDay.optJSONArray("persistentPlaceHistory");

      if (history != null && history.length() > 0) {
        // The history is copied by re-parsing its text, so the summary does not share the array
        // with the loaded record.
        summary.put("persistentPlaceHistory", new JSONArray(history.toString()));
        summary.put("persistentPlaceHistoryAt", finalizedDay.optLong("persistentPlaceHistoryAt", 0L));
        summary.put("persistentPlaceHistoryVersion", finalizedDay.optInt("persistentPlaceHistoryVersion", 1));
      }
    } catch (Exception ignored) {
    }

    try {
      JSONObject serverRoadSummary = finalizedDay.optJSONObject("serverDerivedRoadSummary");

      if (serverRoadSummary != null) {
        mergeRoadSummary(summary, serverRoadSummary);
      }
    } catch (Exception ignored) {
    }

    if (finalizedDay.optBoolean("finalized", false)) {
      try {
        summary.put("gpsFinalized", true);
        summary.put("gpsFinalizedAt", finalizedDay.optLong("finalizedAt", 0L));
        summary.put("gpsFinalizedReportId", finalizedDay.optString("reportId", ""));
        summary.put("gpsReviewOpen", finalizedDay.optBoolean("reviewOpen", false));
        summary.put("gpsReviewOpenedAt", finalizedDay.optLong("reviewOpenedAt", 0L));
        summary.put("gpsReviewCompletedAt", finalizedDay.optLong("reviewCompletedAt", 0L));
        summary.put("gpsReviewSessionId", finalizedDay.optString("reviewSessionId", ""));
        summary.put("gpsReviewAction", finalizedDay.optString("reviewAction", "finalize"));
        // Raw GPS is marked suppressed for finalized days unless a review is open.
        summary.put("rawGpsSyncSuppressed", !finalizedDay.optBoolean("reviewOpen", false));

        JSONObject lockedRoadSummary = finalizedDay.optJSONObject("lockedRoadSummary");

        // Locked road values are written after the server road summary, so they win over it for
        // every key except distanceKm.
        if (lockedRoadSummary != null && !finalizedDay.optBoolean("reviewOpen", false)) {
          java.util.Iterator<String> keys = lockedRoadSummary.keys();

          while (keys.hasNext()) {
            String key = keys.next();

            // Locked values never override distanceKm.
            if ("distanceKm".equals(key)) {
              continue;
            }

            Object value = lockedRoadSummary.opt(key);

            if (value != null && value != JSONObject.NULL) {
              summary.put(key, value);
            }
          }
        }
      } catch (JSONException ignored) {
      }
    }
  }

  @NonNull
  public static JSONObject loadFinalizedDay(@NonNull Context context, @NonNull String date) {
    try {
      String json = context
        .getSharedPreferences("solvaren-gps-finalized-days", Context.MODE_PRIVATE)
        .getString(date, "");

      return json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Copies the server road fields into the summary unless both sides have a positive road distance
   * and a positive timestamp and the local one is newer. For example, local 5 km at 2000 against
   * server 4 km at 1500 keeps local. With local at 1000, or with local distance 0, the server
   * fields are copied. The three GPS distance keys are never copied.
   */
  public static void mergeRoadSummary(
    @NonNull JSONObject summary,
    @NonNull JSONObject serverRoadSummary
  ) {
    if (serverRoadSummary.length() == 0) {
      return;
    }

    long localCalculatedAt = latestRoadCalculatedAt(summary);
    long serverCalculatedAt = latestRoadCalculatedAt(serverRoadSummary);
    double localRoadDistance = Math.max(
      summary.optDouble("totalRoadDistanceKm", 0.0),
      summary.optDouble("roadDistanceKm", 0.0)
    );
    double serverRoadDistance = Math.max(
      serverRoadSummary.optDouble("totalRoadDistanceKm", 0.0),
      serverRoadSummary.optDouble("roadDistanceKm", 0.0)
    );

    // A newer local road result is kept over an older server one.
    boolean localHasResult = localRoadDistance > 0.0;
    boolean serverHasResult = serverRoadDistance > 0.0;

    if (localHasResult && serverHasResult && localCalculatedAt > 0L && serverCalculatedAt > 0L
      && localCalculatedAt > serverCalculatedAt) {
      return;
    }

    Iterator<String> keys = serverRoadSummary.keys();

    while (keys.hasNext()) {
      String key = keys.next();

      if ("distanceKm".equals(key)
        || "rawGpsDistanceKm".equals(key)
        || "totalDistanceKm".equals(key)) {
        continue;
      }

      Object value = serverRoadSummary.opt(key);

      if (value != null && value != JSONObject.NULL) {
        try {
          summary.put(key, value);
        } catch (JSONException ignored) {
        }
      }
    }

  }

  /**
   * Returns the latest of the lock, road-calculation and round-trip timestamps, or 0 for null or
   * when none is set.
   */
  public static long latestRoadCalculatedAt(@Nullable JSONObject summary) {
    if (summary == null) {
      return 0L;
    }

    return Math.max(
      Math.max(summary.optLong("gpsRoadLockedAt", 0L), summary.optLong("roadCalculatedAt", 0L)),
      summary.optLong("customerRoundTripCalculatedAt", 0L)
    );
  }

  /**
   * Returns the whole payload that buildDayPayload makes, not just its summary. An invalid date, a
   * deleted day or any build failure gives an empty object.
   */
  public static synchronized JSONObject buildDaySummary(@NonNull Context context, @Nullable String date) {
    if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || DayRecordStore.isDayDeleted(context, date)) {
      return new JSONObject();
    }

    try {
      return buildDayPayload(context, date, findLocalDayRecord(context, date));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * Copies only the listed keys that are present and not JSON null. Nested objects and arrays are
   * the same instances as in the source.
   */
  public static JSONObject copyRoadFields(@NonNull JSONObject source) throws JSONException {
    JSONObject destination = new JSONObject();
    String[] keys = new String[] {
      "roadDistanceKm",
      "workRoadDistanceKm",
      "privateRoadDistanceKm",
      "neutralRoadDistanceKm",
      "totalRoadDistanceKm",
      "vehicleWorkRoadDistanceKm",
      "vehiclePrivateRoadDistanceKm",
      "vehicleNeutralRoadDistanceKm",
      "vehicleTotalRoadDistanceKm",
      "unassignedRoadDistanceKm",
      "unknownTransportGpsDistanceKm",
      "vehicleGpsDistanceKm",
      "trainGpsDistanceKm",
      "roadCalculatedAt",
      "roadCalculatedRoutePointCount",
      "roadCalculatedRawRoutePointCount",
      "roadCalculatedDrivingPointCount",
      "roadCalculatedLastDrivingPointAt",
      "roadCalculationSignature",
      "roadCalculationVersion",
      "roadMileageGateVersion",
      "roadShiftEndedAt",
      "roadWorkMileageEndedAt",
      "distanceSource",
      "roadLegs",
      "roadFailedLegs",
      "roadLegsVersion",
      "roadWorkComplete",
      "roadPrivateComplete",
      "roadNeutralComplete",
      "roadWorkLegCount",
      "roadPrivateLegCount",
      "roadNeutralLegCount",
      "roadFailedWorkLegCount",
      "roadFailedPrivateLegCount",
      "roadFailedNeutralLegCount",
      "roadMapStatus",
      "roadMapPartial",
      "roadMapImmutable",
      "roadMapCalculatedOnceAt",
      "roadMapBackground",
      "gpsRoadLocked",
      "gpsRoadLockedAt",
      "gpsRoadLockedSignature",
      "customerRoundTripKmByPlace",
      "customerRoundTripSignature",
      "customerRoundTripKmVersion",
      "customerRoundTripCalculatedAt",
      "customerRoundTripBaseLabel",
      "customerRoundTripStartBase",
      "customerRoundTripEndBase",
      "customerRoundTripSource",
      "customerTravelZeroValid",
      "customerTravelProjectModes",
      "customerTravelLegs",
      "fixedCompanyRoundTripByBase"
    };

    for (String key : keys) {
      if (source.has(key) && !source.isNull(key)) {
        destination.put(key, source.get(key));
      }
    }

    return destination;
  }

  /**
   * Uses the same date sources as collectDayDates, sorted, with deleted days skipped. A day is
   * included if any of the listed data checks is true. optJSONObject returns null for
   * JSONObject.NULL, so autoDraft counts only when a local record exists. Days that throw while
   * building are left out.
   */
  public static synchronized JSONArray buildAllDayPayloads(@NonNull Context context) {
    JSONArray payloads = new JSONArray();
    Set<String> dates = new LinkedHashSet<>();
    String todayDate = DayRecordStore.loadCurrentSummary(context).optString("date", "");

    if (todayDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
      dates.add(todayDate);
    }

    dates.addAll(DayRecordStore.loadStoredDayDates(context));
    dates.addAll(loadFinalizedDayDates(context));

    JSONArray currentVisits = DayRecordStore.loadCurrentVisits(context);
    for (int index = 0; index < currentVisits.length(); index++) {
      JSONObject visit = currentVisits.optJSONObject(index);
      String date = visit == null ? "" : visit.optString("date", "");

      if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
        dates.add(date);
      }
    }

    List<String> orderedDates = new ArrayList<>(dates);
    Collections.sort(orderedDates);

    for (String date : orderedDates) {
      if (DayRecordStore.isDayDeleted(context, date)) {
        continue;
      }

      try {
        JSONObject payload = buildDayPayload(context, date, findLocalDayRecord(context, date));
        JSONArray route = payload.optJSONArray("route");
        JSONArray visits = payload.optJSONArray("visits");
        JSONObject summary = payload.optJSONObject("summary");

        double totalRoadDistanceKm = summary == null ? 0.0 : summary.optDouble("totalRoadDistanceKm", 0.0);

        boolean hasPlaceHistory = summary != null && summary.optJSONArray("persistentPlaceHistory") != null;

        if ((route != null && route.length() > 0) || (visits != null && visits.length() > 0)
          || (summary != null
            && (summary.optDouble("distanceKm", 0.0) > 0.0
              || totalRoadDistanceKm > 0.0
              || hasPlaceHistory))
          || payload.optJSONObject("autoDraft") != null
          || hasDayData(context, date)) {
          payloads.put(payload);
        }
      } catch (Exception ignored) {
        // A day that fails to build is skipped.
      }
    }

    return payloads;
  }

  /**
   * True when the finalized record has non-empty place history, a non-empty server or locked road
   * summary, or the finalized flag. A missing record reads as an empty object and gives false.
   */
  public static boolean hasDayData(@NonNull Context context, @NonNull String date) {
    JSONObject finalizedDay = loadFinalizedDay(context, date);
    JSONArray persistentHistory = finalizedDay.optJSONArray("persistentPlaceHistory");
    JSONObject serverRoadSummary = finalizedDay.optJSONObject("serverDerivedRoadSummary");
    JSONObject lockedRoadSummary = finalizedDay.optJSONObject("lockedRoadSummary");
    return (persistentHistory != null && persistentHistory.length() > 0)
      || (serverRoadSummary != null && serverRoadSummary.length() > 0)
      || (lockedRoadSummary != null && lockedRoadSummary.length() > 0)
      || finalizedDay.optBoolean("finalized", false);
  }

  /**
   * Builds payloads for an inclusive date range, from stored data only. Today uses a copy of the
   * current summary and its visits, past days use their stored snapshot, the route is always empty
   * and autoDraft is always null. Null or malformed bounds widen the range. For example, a from of
   * 2024-05-01 with a null to covers 2024-05-01 through 2999-12-31.
   */
  public static synchronized JSONArray buildDayPayloadsInRange(
    @NonNull Context context,
    @Nullable String dateFrom,
    @Nullable String dateTo
  ) {
    JSONArray payloads = new JSONArray();
    final String from = (dateFrom != null && dateFrom.matches("\\d{4}-\\d{2}-\\d{2}"))
      ? dateFrom : "2000-01-01";
    final String to = (dateTo != null && dateTo.matches("\\d{4}-\\d{2}-\\d{2}"))
      ? dateTo : "2999-12-31";
    Set<String> dates = new LinkedHashSet<>();
    JSONObject currentDraft = DayRecordStore.loadCurrentSummary(context);
    String todayDate = currentDraft.optString("date", "");

    if (todayDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
      dates.add(todayDate);
    }
    dates.addAll(DayRecordStore.loadStoredDayDates(context));
    dates.addAll(loadFinalizedDayDates(context));

    // Current visits are loaded only when today lies inside the range, because they are read only
    // for today's date.
    JSONArray currentVisits = todayDate.isEmpty() || todayDate.compareTo(from) < 0
      || todayDate.compareTo(to) > 0
      ? new JSONArray()
      : DayRecordStore.loadCurrentVisits(context);
    List<String> orderedDates = new ArrayList<>(dates);
    Collections.sort(orderedDates);

    for (String date : orderedDates) {
      // Plain string comparison is enough because every date here has the fixed yyyy-MM-dd form.
      if (date.compareTo(from) < 0 || date.compareTo(to) > 0 || DayRecordStore.isDayDeleted(context, date)) {
        continue;
      }

      try {
        JSONObject summary = new JSONObject();
        JSONArray visits = new JSONArray();

        if (date.equals(todayDate)) {
          // The summary is a copy, so the merge below does not change the stored current summary
          // object.
          summary = new JSONObject(currentDraft.toString());

          for (int visitIndex = 0; visitIndex < currentVisits.length(); visitIndex++) {
            JSONObject visit = currentVisits.optJSONObject(visitIndex);

            if (visit != null && date.equals(visit.optString("date", ""))) {
              visits.put(visit);
            }
          }
        } else {
          JSONObject storedDay = DayRecordStore.loadStoredDaySnapshot(context, date);
          JSONObject storedSummary = storedDay.optJSONObject("summary");
          JSONArray storedVisits = storedDay.optJSONArray("visits");

          if (storedSummary != null) {
            summary = new JSONObject(storedSummary.toString());
          }
          if (storedVisits != null) {
            visits = storedVisits;
          }
        }

        // Days with no summary, no visits and no finalized data are skipped.
        if (summary.length() == 0 && visits.length() == 0 && !hasDayData(context, date)) {
          continue;
        }

        summary.put("date", date);
        mergeStoredDayDetails(context, date, summary);

        JSONObject payload = new JSONObject();
        payload.put("deviceId", getOrCreateDeviceId(context));
        payload.put("date", date);
        payload.put("visits", visits);
        payload.put("route", new JSONArray());
        payload.put("summary", summary);
        payload.put("autoDraft", JSONObject.NULL);
        payload.put("capturedAt", System.currentTimeMillis());
        payloads.put(payload);
      } catch (Exception ignored) {
        // A day that fails to build is skipped.
      }
    }

    return payloads;
  }

  @NonNull
  public static String getOrCreateDeviceId(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-sync", Context.MODE_PRIVATE);
    String deviceId = prefs.getString("deviceId", "");

    if (deviceId == null || deviceId.isEmpty()) {
      deviceId = "android-" + UUID.randomUUID().toString();
      prefs.edit().putString("deviceId", deviceId).apply();
    }

    return deviceId;
  }

  /**
   * Clears the stored sync state except the device id and marks all finalized
   * days as not synced.
   */
  public static synchronized void clearSyncState(@NonNull Context context) {
    SharedPreferences syncPrefs = context.getSharedPreferences("solvaren-gps-sync", Context.MODE_PRIVATE);
    String deviceId = syncPrefs.getString("deviceId", "");
    // The device id is read before the clear and written back afterwards, so a reset does not give
    // the device a new identity.
    syncPrefs.edit().clear().commit();
    if (deviceId != null && !deviceId.isEmpty()) {
      syncPrefs.edit().putString("deviceId", deviceId).commit();
    }

    context.getSharedPreferences("solvaren-gps-sent", Context.MODE_PRIVATE)
      .edit().clear().commit();

    SharedPreferences finalizedPrefs = context.getSharedPreferences(
      "solvaren-gps-finalized-days", Context.MODE_PRIVATE);
    SharedPreferences.Editor finalizedEditor = finalizedPrefs.edit();
    // Iterates the key snapshot from getAll while one editor collects the writes. A record that
    // fails to parse is replaced by an object holding only synced false.
    for (String date : finalizedPrefs.getAll().keySet()) {
      try {
        JSONObject record = loadFinalizedDay(context, date);
        record.put("synced", false);
        finalizedEditor.putString(date, record.toString());
      } catch (Exception ignored) {
      }
    }
    finalizedEditor.commit();

    // Resets the in-memory fields so that the next start call launches a new thread and the next
    // request refreshes the token.
    accessToken = "";
    accessTokenExpiresAt = 0L;
    dayUploadRunning = false;
    dayUploadQueued = false;
    fullSyncRunning = false;
    fullSyncStartedAt = 0L;
    fullSyncCompletedAt = 0L;
    syncTotal = 0;
    syncProcessed = 0;
    syncSucceeded = 0;
    syncFailed = 0;
    fullSyncForced = false;
    verified = false;
    verifiedAt = 0L;
    serverTotal = 0;
    retriedMissing = 0;
    missingDates = "[]";
  }

  @NonNull
  public static synchronized JSONObject getStatusJson() {
    JSONObject json = new JSONObject();

    try {
      json.put("running", fullSyncRunning);
      json.put("startedAt", fullSyncStartedAt);
      json.put("completedAt", fullSyncCompletedAt);
      json.put("total", syncTotal);
      json.put("processed", syncProcessed);
      json.put("succeeded", syncSucceeded);
      json.put("failed", syncFailed);
      json.put("verified", verified);
      json.put("verifiedAt", verifiedAt);
      json.put("serverTotal", serverTotal);
      json.put("retriedMissing", retriedMissing);

      try {
        json.put("missingDates", new JSONArray(missingDates));
      } catch (Exception ignored) {
        json.put("missingDates", new JSONArray());
      }
    } catch (JSONException ignored) {
    }

    return json;
  }
}
