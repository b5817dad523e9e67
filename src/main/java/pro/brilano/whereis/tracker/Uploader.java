/*
 * Sends location fixes to a server over HttpURLConnection, either as one JSON batch or as one
 * form-encoded point per request, and turns every ending (a 2xx reply, an error status or a thrown
 * exception) into a Result whose Outcome tells the caller whether to retry. Both senders build a
 * body, pass it to post, time the call from before the body is built, and hand non-2xx replies to
 * failure for sorting. post writes the body once with a fixed length, reads the reply through read
 * and disconnects in a finally block. The class keeps no state between calls, only constants.
 */
package pro.brilano.whereis.tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bare-HttpURLConnection client for the two ingestion APIs. One result type, one retry policy:
 * any non-2xx status other than 400, 401, 403 and 404 is treated as transient.
 */
final class Uploader {
  /**
   * failure maps 404 to NOT_FOUND, 401 and 403 to REFUSED, 400 to REJECTED and everything else to
   * RETRY; the catch blocks also give RETRY.
   */
  enum Outcome {OK, NOT_FOUND, REJECTED, REFUSED, RETRY}

  /**
   * status is 0 when no HTTP status was reached; detail holds the reply body or the exception
   * class and message; the three counts are nonzero only for OK.
   */
  record Result(Outcome outcome, int status, String detail, long millis,
                int accepted, int duplicates, List<String> rejected) {}

  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;
  private static final int BODY_LIMIT = 64 * 1024;

  static final String V2_PATH = "/api/v2/positions.php";
  static final String LEGACY_PATH = "/api/push.php";

  /**
   * POST /api/v2/positions.php as JSON. Per-point {@code debug} data is dropped unless a debug
   * object is given, which is then attached to the whole batch.
   */
  Result sendBatch(List<Fix> fixes, String endpoint, String device, String token, JSONObject debug) {
    long start = System.currentTimeMillis();
    try {
      JSONArray points = new JSONArray();
      for (Fix fix : fixes) {
        JSONObject json = fix.toJson();
        // Each point's own debug data is kept only when a batch-level debug object is also sent.
        if (debug == null) json.remove("debug");
        points.put(json);
      }
      JSONObject body = new JSONObject().put("device", device).put("points", points);
      // token must be non-null; an empty string means no token field is sent.
      if (!token.isEmpty()) body.put("token", token);
      if (debug != null) body.put("debug", debug);

      Response response = post(endpoint + V2_PATH, "application/json", body.toString());
      long millis = System.currentTimeMillis() - start;
      if (response.status >= 200 && response.status < 300) {
        // A 2xx body that does not parse throws JSONException and is treated as retryable; an
        // empty one, as with 204, carries no counts.
        JSONObject data = new JSONObject(response.body.isEmpty() ? "{}" : response.body);
        List<String> rejected = new ArrayList<>();
        JSONArray rejects = data.optJSONArray("rejected");
        // A missing or non-array rejected field leaves the list empty; an entry with index 3 and
        // reason "stale" becomes "#3 stale", and a missing index reads as 0.
        for (int i = 0; rejects != null && i < rejects.length(); i++) {
          JSONObject reject = rejects.getJSONObject(i);
          rejected.add("#" + reject.optInt("index") + " " + reject.optString("reason"));
        }
        return new Result(Outcome.OK, response.status, "", millis,
            data.optInt("accepted"), data.optInt("duplicates"), rejected);
      }
      return failure(response.status, response.body, millis);
    } catch (IOException | IllegalArgumentException | JSONException e) {
      // Status 0 marks a failure before or without an HTTP reply, such as a timeout or a body that
      // does not parse.
      return new Result(Outcome.RETRY, 0,
          e.getClass().getSimpleName() + ": " + e.getMessage(),
          System.currentTimeMillis() - start, 0, 0, Collections.emptyList());
    }
  }

  /**
   * POST /api/push.php urlencoded — one point per request. Altitude and speed are only sent
   * when the point has them.
   */
  Result sendLegacy(Fix fix, String endpoint, String device, String token) {
    long start = System.currentTimeMillis();
    try {
      StringBuilder form = new StringBuilder()
          .append("id=").append(encode(device))
          .append("&lat=").append(number(fix.latitude(), 7))
          .append("&lon=").append(number(fix.longitude(), 7))
          .append("&acc=").append(number(fix.accuracy(), 1))
          .append("&time=").append(fix.timeSeconds())
          .append("&batt=").append(number(fix.battery(), 0));
      if (fix.altitude() != null) form.append("&alt=").append(number(fix.altitude(), 1));
      if (fix.speed() != null) form.append("&spd=").append(number(fix.speed(), 1));
      if (!token.isEmpty()) form.append("&token=").append(encode(token));

      Response response = post(endpoint + LEGACY_PATH, "application/x-www-form-urlencoded", form.toString());
      long millis = System.currentTimeMillis() - start;
      if (response.status >= 200 && response.status < 300) {
        // The legacy API gives no counts, so success counts the single point as accepted and keeps
        // the reply body as detail.
        return new Result(Outcome.OK, response.status, response.body, millis, 1, 0, Collections.emptyList());
      }
      return failure(response.status, response.body, millis);
    } catch (IOException | IllegalArgumentException e) {
      return new Result(Outcome.RETRY, 0,
          e.getClass().getSimpleName() + ": " + e.getMessage(),
          System.currentTimeMillis() - start, 0, 0, Collections.emptyList());
    }
  }

  private static Result failure(int status, String body, long millis) {
    Outcome outcome = switch (status) {
      case 404 -> Outcome.NOT_FOUND;
      case 401, 403 -> Outcome.REFUSED;
      case 400 -> Outcome.REJECTED;
      default -> Outcome.RETRY;
    };
    return new Result(outcome, status, body, millis, 0, 0, Collections.emptyList());
  }

  private record Response(int status, String body) {}

  private static Response post(String url, String contentType, String payload) throws IOException {
    byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // One buffered write, no second copy of the body inside the connection.
      connection.setFixedLengthStreamingMode(bytes.length);
      connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
      connection.setRequestProperty("User-Agent", "WhereisTracker/" + BuildConfig.VERSION_NAME);

      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      int status = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which can be null; read then
      // returns "".
      InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      return new Response(status, read(stream));
    } finally {
      connection.disconnect();
    }
  }

  private static String encode(String value) throws IOException {
    return URLEncoder.encode(value, "UTF-8");
  }

  private static String number(double value, int decimals) {
    // Locale.US keeps the decimal separator a dot whatever the device locale.
    return String.format(Locale.US, "%." + decimals + "f", value);
  }

  static String read(InputStream stream) throws IOException {
    if (stream == null) return "";
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      // Reading stops at end of stream, on a zero-length read, or once the buffer reaches
      // BODY_LIMIT; the check comes before the write, so the body can exceed the limit by up to
      // 4095 bytes, and anything after that point is not read.
      while ((n = stream.read(buffer)) > 0 && out.size() < BODY_LIMIT) {
        out.write(buffer, 0, n);
      }
      return out.toString(StandardCharsets.UTF_8.name()).trim();
    } finally {
      stream.close();
    }
  }

  static String shorten(String text) {
    // A 250-character text becomes its first 200 characters plus an ellipsis, 201 characters in
    // all.
    return text.length() > 200 ? text.substring(0, 200) + "…" : text;
  }
}
