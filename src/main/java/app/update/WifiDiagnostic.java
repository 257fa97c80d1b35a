/*
 * Runs a multi-phase network diagnostic whose single pending report lives as JSON under the
 * "pending" preference and moves through the phases baseline, wifi, optional offline, recovery and
 * upload, ending with an HTTPS POST over mobile data. Work runs as tasks on the single-thread
 * scheduler: resumeUpload reloads state, dispatch queues advance, and advance re-queues dispatch
 * every 2 seconds while a report is pending and has no error. Each step writes a modified copy
 * through savePending before pendingReport is replaced, so memory follows storage. Status changes
 * become JSON messages posted to the listener on the main thread, and a message identical to the
 * previous one is skipped.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webbridge.ResultForwarder;

public final class WifiDiagnostic {
  /**
   * Lowercase-only 8-4-4-4-12 hex form; it is applied with matches(), so the whole report id must
   * fit.
   */
  public static final Pattern uuidPattern = Pattern.compile(
      "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
  /**
   * A token is exactly 64 lowercase hex characters; uppercase or any other length fails
   * validation.
   */
  public static final Pattern sha256Pattern = Pattern.compile("[0-9a-f]{64}");
  /**
   * Accepts HTTP/1.0 or HTTP/1.1 with a code from 100 to 599, then either nothing or a space and a
   * reason; "HTTP/1.1 204 No Content" yields group 1 = "204", while "HTTP/2 200" is rejected.
   */
  public static final Pattern statusLinePattern =
      Pattern.compile("HTTP/1\\.[01] ([1-5][0-9]{2})(?: .*|)");
  /**
   * A CF-Ray value is kept only if it is 16 to 32 hex digits, a dash and three uppercase letters.
   */
  public static final Pattern rayIdPattern =
      Pattern.compile("[0-9a-fA-F]{16,32}-[A-Z]{3}");
  /**
   * A complete raw HTTP/1.1 request in ASCII bytes; the final empty line ends the headers, and
   * "Connection: close" asks the server to end the stream after replying.
   */
  public static final byte[] healthRequest =
      ("GET /health HTTP/1.1\r\n"
          + "Host: diagnostics.example\r\n"
          + "User-Agent: TA310-Network-Diagnostic\r\n"
          + "Cache-Control: no-cache\r\n"
          + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
  /**
   * 48 hours, 172,800,000 ms: both the maximum age of a stored grant and the cap that
   * clampDeadline applies to a report's timestamps.
   */
  public static final long grantDurationMs = TimeUnit.HOURS.toMillis(48);

  public final ConnectivityManager connectivity;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ScheduledThreadPoolExecutor scheduler =
      new ScheduledThreadPoolExecutor(1);
  /**
   * Four threads, which covers the largest batch runDnsProbe submits: two IPv4 plus two IPv6
   * address probes.
   */
  public final ExecutorService probeExecutor =
      Executors.newFixedThreadPool(4);
  public final SharedPreferences prefs;
  public final ResultForwarder listener;
  public final NetworkWatcher networkCallback;
  /**
   * False when there is no ConnectivityManager or registration threw; it is never retried.
   */
  public final boolean callbackRegistered;
  public String reportId = "";
  public String state = "idle";
  public String error = "";
  /**
   * Last JSON sent by publishStatus, compared against to drop repeated identical messages.
   */
  public String lastStatusJson = "";
  /**
   * In-memory copy of the committed "pending" value; null when nothing is pending.
   */
  public JSONObject pendingReport;
  public ScheduledFuture retryTask;
  /**
   * In SystemClock.elapsedRealtime milliseconds, so changes to the wall clock do not shift the
   * retry time.
   */
  public long nextUploadAt;
  /**
   * Upload backoff in seconds, doubled after each failed attempt up to 60: 2, 4, 8, 16, 32, 60,
   * 60.
   */
  public int retryDelaySec = 2;
  /**
   * Every entry point returns early once this is true, including savePending and publishStatus, so
   * later state changes are neither stored nor reported.
   */
  public volatile boolean stopped;

  public WifiDiagnostic(Context context, ResultForwarder listener) {
    Context appContext = context.getApplicationContext();
    // May be null; advance stops with android_network_unavailable before any code that calls
    // connectivity without a null check.
    connectivity = appContext.getSystemService(ConnectivityManager.class);
    prefs = appContext.getSharedPreferences(
        "ta310_wifi_diagnostic",
        Context.MODE_PRIVATE);
    this.listener = listener;
    // Cancelled scheduled tasks are removed from the queue at once rather than left until their
    // delay runs out.
    scheduler.setRemoveOnCancelPolicy(true);
    // Queued first on the single scheduler thread, so the stored report is loaded before any later
    // worker task runs.
    runOnWorker(this::resumeUpload);
    networkCallback = new NetworkWatcher(this, 1);
    boolean registered = false;
    if (connectivity != null) {
      try {
        connectivity.registerDefaultNetworkCallback(networkCallback, mainHandler);
        registered = true;
      } catch (RuntimeException ignored) {
      }
    }
    callbackRegistered = registered;
  }

  /**
   * Rebuilds in-memory state from preferences: a valid stored report becomes pendingReport,
   * otherwise state comes from the last uploaded id ("uploaded") or is "idle".
   */
  private void resumeUpload() {
    pendingReport = null;
    String raw = prefs.getString("pending", null);
    boolean clearPending = false;
    if (raw != null) {
      try {
        JSONObject report = new JSONObject(raw);
        validatePendingReport(report);
        pendingReport = report;
        reportId = report.getJSONObject("report").getString("id");
      } catch (JSONException ignored) {
        clearPending = true;
      }
    }
    String last = prefs.getString("last_uploaded_id", null);
    String error = "";
    if (pendingReport != null) {
      state = "uploading";
      retryDelaySec = 2;
      nextUploadAt = 0L;
      reportId = pendingReport.optString("id");
      if (connectivity == null) {
        error = "android_network_unavailable";
      } else if (System.currentTimeMillis()
          - pendingReport.optLong("grantStoredAt") >= grantDurationMs) {
        error = "grant_expired";
      }
    } else {
      state = last != null ? "uploaded" : "idle";
      reportId = last == null ? "" : last;
    }
    if (clearPending) {
      prefs.edit().remove("pending").apply();
    }
    // An error stops the run here; otherwise the status is sent even if unchanged, and the phase
    // loop is started.
    if (!error.isEmpty()) {
      try {
        recordError(error);
      } catch (JSONException failed) {
        setStatus("error", "storage_failed");
      }
    } else {
      publishStatus(true);
      dispatch();
    }
  }

  /**
   * Throws JSONException for any report this code cannot continue: a wrong outer or inner version,
   * a wrong server number, a malformed id or token, a non-positive grantStoredAt, or an unknown
   * phase.
   */
  private static void validatePendingReport(JSONObject value)
      throws JSONException {
    if (value.optInt("version") != 1) {
      throw new JSONException("Unsupported diagnostic version");
    }
    JSONObject report = value.getJSONObject("report");
    if (report.optInt("version") != 1
        || report.optInt("server") != 9310
        || !uuidPattern.matcher(report.getString("id")).matches()
        || !sha256Pattern.matcher(value.getString("token")).matches()
        || value.optLong("grantStoredAt") <= 0) {
      throw new JSONException("Invalid diagnostic grant");
    }
    String phase = value.getString("phase");
    if (!"baseline".equals(phase) && !"offline".equals(phase)
        && !"wifi".equals(phase) && !"recovery".equals(phase)
        && !"upload".equals(phase)) {
      throw new JSONException("Invalid diagnostic phase");
    }
    // recordPhase writes completedAt when moving to upload, so an upload phase without it cannot
    // come from that path.
    if ("upload".equals(phase) && !report.has("completedAt")) {
      throw new JSONException("Missing diagnostic completion");
    }
  }

  /**
   * Scheduled and direct entry into one advance pass; clearing retryTask lets advance schedule the
   * next pass.
   */
  private void dispatch() {
    if (stopped) {
      return;
    }
    retryTask = null;
    // Stops the loop when neither storage nor memory holds a report, for example after a
    // successful upload.
    if (!prefs.contains("pending") && pendingReport == null) {
      return;
    }
    runOnWorker(this::advance);
  }

  /**
   * One step of the phase machine, run on the scheduler thread; it may block for several seconds
   * in DNS and address probes, and it ends by scheduling the next dispatch while the report is
   * still live.
   */
  public final void advance() throws InterruptedException, JSONException {
    // A report carrying an error is final: no probes, no status change and no rescheduling.
    if (stopped || pendingReport == null || !pendingReport.optString("error").isEmpty()) {
      return;
    }
    if (connectivity == null) {
      recordError("android_network_unavailable");
      return;
    }
    if (System.currentTimeMillis()
        - pendingReport.optLong("grantStoredAt") >= grantDurationMs) {
      recordError("grant_expired");
      return;
    }
    // Each transport lookup tries the active network first and otherwise takes the first matching
    // network from the full list; VPN networks never match.
    Network active = connectivity.getActiveNetwork();
    Network wifi = findNetworkWithTransport(active,
        NetworkCapabilities.TRANSPORT_WIFI);
    Network cellular = findNetworkWithTransport(active,
        NetworkCapabilities.TRANSPORT_CELLULAR);
    JSONObject report = pendingReport.getJSONObject("report");
    String phase = pendingReport.getString("phase");

    switch (phase) {
      case "baseline":
        // Without an active non-VPN cellular network with internet, the user is prompted to use
        // mobile data and the phase stays baseline.
        setStatus("checking_mobile",
            hasTransport(active, NetworkCapabilities.TRANSPORT_CELLULAR)
                ? "" : "use_mobile_data");
        if (hasTransport(active, NetworkCapabilities.TRANSPORT_CELLULAR)) {
          recordPhase(
              report,
              runDnsProbe(active, phase, report.getLong("startedAt")),
              "wifi",
              false);
        }
        break;
      case "offline":
      case "wifi":
        if (wifi != null) {
          setStatus("checking_wifi", "");
          // True when no cellular network exists or Wi-Fi is the active network; recordPhase
          // stores it as canRecoverWithWifiAttached, which later decides whether recovery may run
          // while Wi-Fi is still present.
          boolean authoritative = cellular == null || hasTransport(active,
              NetworkCapabilities.TRANSPORT_WIFI);
          recordPhase(
              report,
              runDnsProbe(wifi, "wifi", report.getLong("startedAt")),
              "recovery",
              authoritative);
          break;
        }
        if ("wifi".equals(phase)) {
          setStatus("waiting_wifi", "");
          // Offline means no cellular network was found and there is no active network of any
          // kind.
          boolean offline = cellular == null && active == null;
          long disconnectedAt = pendingReport.optLong("disconnectedAt");
          // Any reachable network resets the outage timer, so only an unbroken disconnection is
          // counted.
          if (!offline) {
            if (disconnectedAt != 0) {
              JSONObject updated = new JSONObject(pendingReport.toString());
              updated.remove("disconnectedAt");
              savePending(updated);
            }
            break;
          }
          long now = System.currentTimeMillis();
          // The first offline pass stores the current time; a stored time in the future, such as
          // after the wall clock moved back, starts the timer again.
          if (disconnectedAt == 0 || disconnectedAt > now) {
            JSONObject updated = new JSONObject(pendingReport.toString());
            savePending(updated.put("disconnectedAt", now));
            break;
          }
          long durationMs = now - disconnectedAt;
          // The outage must last 12 s before it is recorded: disconnected at 1,000,000 and now
          // 1,005,000 gives 5,000 and keeps waiting, while now 1,013,000 gives 13,000 and records
          // it.
          if (durationMs < 12000L) {
            break;
          }
          long startedAt = report.getLong("startedAt");
          // The timestamp is the disconnect time, kept no earlier than startedAt and no later than
          // clampDeadline(startedAt), which is the current time limited to 48 hours after the
          // start.
          long at = Math.min(
              clampDeadline(startedAt),
              Math.max(startedAt, disconnectedAt));
          // Built with phase "wifi", then network is overwritten with "offline" and durationMs
          // with the real outage length, capped at 120,000 ms.
          JSONObject probe = buildProbeResult(
              "wifi", "dns", "unavailable", at, SystemClock.elapsedRealtime(), 0)
              .put("network", "offline")
              .put("durationMs", Math.min(120000L, durationMs));
          recordPhase(report, Collections.singletonList(probe), "offline", false);
          break;
        }
        // An offline phase without Wi-Fi continues like recovery.
      case "recovery":
      case "upload":
        // Waits unless the active network is usable cellular, and also while Wi-Fi is attached if
        // the Wi-Fi phase did not allow recovery alongside it.
        if (!hasTransport(active, NetworkCapabilities.TRANSPORT_CELLULAR)
            || (wifi != null
            && !pendingReport.optBoolean("canRecoverWithWifiAttached"))) {
          setStatus("waiting_mobile", "offline".equals(phase) ? "offline_recorded" : "");
          break;
        }
        // Recovery, and offline without Wi-Fi, probe the active cellular network under the label
        // "recovery" and move on to upload.
        if (!"upload".equals(phase)) {
          setStatus("uploading", "");
          recordPhase(
              report,
              runDnsProbe(active, "recovery", report.getLong("startedAt")),
              "upload",
              false);
          break;
        }
        // Backoff gate: nothing is sent until the delay set by the previous failed attempt has
        // passed.
        if (SystemClock.elapsedRealtime() < nextUploadAt) {
          break;
        }
        setStatus("uploading", "");
        HttpURLConnection upload = null;
        try {
          JSONObject body = pendingReport.getJSONObject("report");
          // Opened on the active network with no proxy, so the request goes straight over that
          // network.
          upload = (HttpsURLConnection) active.openConnection(
              new URL("https://diagnostics.example/api/wifi-diagnostic/upload"),
              Proxy.NO_PROXY);
          // Redirects are not followed; a 3xx response falls through to the retry path.
          upload.setInstanceFollowRedirects(false);
          upload.setUseCaches(false);
          upload.setConnectTimeout(7000);
          upload.setReadTimeout(7000);
          upload.setRequestMethod("POST");
          upload.setRequestProperty("Authorization",
              "Bearer " + pendingReport.getString("token"));
          upload.setRequestProperty("Accept", "application/json");
          upload.setRequestProperty("Content-Type",
              "application/json; charset=utf-8");
          upload.setDoOutput(true);
          byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
          // The body length is fixed in advance, so it is sent with a Content-Length header.
          upload.setFixedLengthStreamingMode(bytes.length);
          try (OutputStream output = upload.getOutputStream()) {
            output.write(bytes);
          }
          int status = upload.getResponseCode();
          // 410 ends the run as grant_expired, and 400, 401, 403, 409 and 413 as upload_rejected;
          // any other non-2xx status, such as 500 or 429, is retried with backoff.
          if (status == HttpURLConnection.HTTP_GONE) {
            recordError("grant_expired");
            break;
          } else if (status == HttpURLConnection.HTTP_BAD_REQUEST
              || status == HttpURLConnection.HTTP_UNAUTHORIZED
              || status == HttpURLConnection.HTTP_FORBIDDEN
              || status == HttpURLConnection.HTTP_CONFLICT
              || status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            recordError("upload_rejected");
            break;
          } else if (status >= 200 && status < 300) {
            String id = body.getString("id");
            try (InputStream input = upload.getInputStream()) {
              ByteArrayOutputStream chunks = new ByteArrayOutputStream();
              byte[] buffer = new byte[512];
              int read;
              while ((read = input.read(buffer)) != -1) {
                if (chunks.size() + read > 4096) {
                  throw new IOException("Receipt too long");
                }
                chunks.write(buffer, 0, read);
              }
              JSONObject receipt = new JSONObject(
                  new String(chunks.toByteArray(), StandardCharsets.UTF_8));
              // A receipt that is not accepted for this report is retried.
              if (receipt.optBoolean("accepted")
                  && id.equals(receipt.optString("id"))) {
                // breaks inside this try still pass through finally, so the connection is
                // disconnected on every exit.
                if (stopped) {
                  break;
                }
                // One synchronous commit both removes the pending report and records its id; if it
                // fails, the report stays pending in storage and in memory.
                if (!prefs.edit().remove("pending").putString("last_uploaded_id", id).commit()) {
                  setStatus("error", "storage_failed");
                  break;
                }
                reportId = id;
                pendingReport = null;
                setStatus("uploaded", "");
                break;
              }
            }
          }
          // Reached for unlisted statuses and for 2xx responses whose receipt did not confirm this
          // report: the next attempt is allowed after retryDelaySec, then the delay doubles up to
          // 60 s.
          long now = SystemClock.elapsedRealtime();
          nextUploadAt = now + TimeUnit.SECONDS.toMillis(retryDelaySec);
          retryDelaySec = Math.min(retryDelaySec * 2, 60);
          setStatus("waiting_mobile", "upload_retry");
        } catch (IOException | JSONException ignored) {
          // Network, timeout and receipt parsing failures use the same backoff as rejected
          // receipts.
          long now = SystemClock.elapsedRealtime();
          nextUploadAt = now + TimeUnit.SECONDS.toMillis(retryDelaySec);
          retryDelaySec = Math.min(retryDelaySec * 2, 60);
          setStatus("waiting_mobile", "upload_retry");
        } finally {
          if (upload != null) {
            upload.disconnect();
          }
        }
        break;
      default:
        // Unreachable for a validated report, since validation limits phase to the five handled
        // values.
        recordError("storage_failed");
        break;
    }
    // Keeps the loop alive only for a live, error-free report; the isDone check stops a second
    // timer being added while one is still waiting.
    if (pendingReport != null && pendingReport.optString("error").isEmpty() && !stopped) {
      ScheduledFuture currentTask = retryTask;
      if (currentTask == null || currentTask.isDone()) {
        retryTask =
            scheduler.schedule(this::dispatch, 2000L, TimeUnit.MILLISECONDS);
      }
    }
  }

  /**
   * VPN networks never count; cellular also needs the internet capability, while Wi-Fi needs only
   * the transport.
   */
  public final boolean hasTransport(Network network, int transport) {
    if (network == null || connectivity == null) {
      return false;
    }
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
    return capabilities != null
        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && capabilities.hasTransport(transport)
        && (transport != NetworkCapabilities.TRANSPORT_CELLULAR
            || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
  }

  /**
   * Returns the current wall time limited to the range from requested to requested plus 48 hours:
   * with requested = 1,000, a clock at 500 gives 1,000, a clock at 5,000 gives 5,000, and a clock
   * past 48 hours gives requested + 172,800,000.
   */
  public static long clampDeadline(long requested) {
    return Math.min(
        requested + grantDurationMs,
        Math.max(requested, System.currentTimeMillis()));
  }

  /**
   * Rejects wildcard, loopback, link-local, site-local and multicast addresses; fd12::1 is also
   * rejected because 0xfd & 0xfe equals 0xfc.
   */
  public static boolean isPublicAddress(InetAddress address) {
    if (address.isAnyLocalAddress()
        || address.isLoopbackAddress()
        || address.isLinkLocalAddress()
        || address.isSiteLocalAddress()
        || address.isMulticastAddress()) {
      return false;
    }
    byte[] raw = address.getAddress();
    // IPv6 unique local addresses (fc00::/7) are private as well.
    return !(address instanceof Inet6Address) || (raw[0] & 0xfe) != 0xfc;
  }

  /**
   * The network label comes from the phase, "wifi" giving wifi and every other phase cellular;
   * durationMs is the elapsed time since startedRealtime, kept between 0 and 120,000 ms, and
   * family is omitted when it is 0.
   */
  public static JSONObject buildProbeResult(
      String phase,
      String stage,
      String result,
      long at,
      long startedRealtime,
      int family) throws JSONException {
    JSONObject probe = new JSONObject()
        .put("phase", phase)
        .put("network", "wifi".equals(phase) ? "wifi" : "cellular")
        .put("at", at)
        .put("stage", stage)
        .put("result", result)
        .put("durationMs", Math.min(
            120000L,
            Math.max(0L, SystemClock.elapsedRealtime() - startedRealtime)));
    if (family != 0) {
      probe.put("family", family);
    }
    return probe;
  }

  /**
   * Reads response headers byte by byte within 3 s of startedRealtime and within 8192 bytes; the
   * first line must be a valid status line, and the empty line that ends the headers returns an
   * "ok" result with that status, whatever its value.
   */
  public static JSONObject readHealthResponse(
      SSLSocket socket,
      String phase,
      long at,
      long startedRealtime,
      int family) throws IOException, JSONException {
    InputStream input = new BufferedInputStream(socket.getInputStream());
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    long deadline = startedRealtime + 3000L;
    int status = 0;
    String rayId = "";
    for (int count = 0; count < 8192; count++) {
      long remaining = deadline - SystemClock.elapsedRealtime();
      if (remaining <= 0L) {
        throw new SocketTimeoutException();
      }
      // The socket timeout is reset to the time left at the start of each line; the value fits an
      // int because it is at most 3000.
      if (count == 0 || line.size() == 0) {
        socket.setSoTimeout((int) remaining);
      }
      int read = input.read();
      if (read < 0) {
        throw new IOException("Missing response headers");
      }
      // Dropping CR lets both CRLF and bare LF end a header line.
      if (read == '\r') {
        continue;
      }
      if (read != '\n') {
        line.write(read);
        continue;
      }
      String header = new String(line.toByteArray(), StandardCharsets.US_ASCII);
      line.reset();
      if (status == 0) {
        Matcher matcher = statusLinePattern.matcher(header);
        if (!matcher.matches()) {
          throw new IOException("Invalid response status");
        }
        status = Integer.parseInt(matcher.group(1));
      } else if (header.isEmpty()) {
        JSONObject result = buildProbeResult(phase, "https", "ok", at, startedRealtime, family);
        result.put("httpStatus", status);
        if (!rayId.isEmpty()) {
          result.put("rayId", rayId);
        }
        return result;
      } else if (header.regionMatches(true, 0, "CF-Ray:", 0, 7)) {
        String value = header.substring(7).trim();
        if (rayIdPattern.matcher(value).matches()) {
          rayId = value;
        }
      }
    }
    throw new IOException("Response headers too long");
  }

  /**
   * Runs an uncached DNS lookup on the given network, waits up to 3 s, and probes at most two
   * public addresses per family in parallel within an 11 s total limit; the DNS entry comes first,
   * followed by each finished address probe's results.
   */
  public final ArrayList<JSONObject> runDnsProbe(Network network, String phase, long startedAt)
      throws InterruptedException, JSONException {
    ArrayList<JSONObject> results = new ArrayList<>();
    long startedRealtime = SystemClock.elapsedRealtime();
    long at = clampDeadline(startedAt);
    // A network with no capabilities yields one "unavailable" DNS entry and no lookup.
    if (connectivity.getNetworkCapabilities(network) == null) {
      results.add(buildProbeResult(phase, "dns", "unavailable", at, startedRealtime, 0));
      return results;
    }
    CancellationSignal signal = new CancellationSignal();
    CompletableFuture<List<InetAddress>> cancellable = new CompletableFuture<>();
    try {
      DnsResolver.getInstance().query(
          network,
          "diagnostics.example",
          DnsResolver.FLAG_NO_CACHE_LOOKUP | DnsResolver.FLAG_NO_CACHE_STORE,
          new DirectExecutor(),
          signal,
          new DnsAnswerCallback(cancellable, 1));
      List<InetAddress> answers =
          cancellable.get(3000L, TimeUnit.MILLISECONDS);
      ArrayList<AddressProbeTask> tasks = new ArrayList<>();
      HashSet<InetAddress> unique = new HashSet<>();
      int ipv4Count = 0;
      int ipv6Count = 0;
      int ipv4Probes = 0;
      int ipv6Probes = 0;
      // Duplicate answers are skipped, and the family counts include private addresses even though
      // only public ones are probed.
      for (InetAddress address : answers) {
        if (!unique.add(address)) {
          continue;
        }
        boolean ipv4 = address instanceof Inet4Address;
        if (ipv4) {
          ipv4Count++;
        } else {
          ipv6Count++;
        }
        if (!isPublicAddress(address)) {
          continue;
        }
        // At most two addresses of each family are probed.
        if (ipv4 && ipv4Probes < 2) {
          ipv4Probes++;
          tasks.add(new AddressProbeTask(
              network,
              address,
              phase,
              startedAt));
        } else if (!ipv4 && ipv6Probes < 2) {
          ipv6Probes++;
          tasks.add(new AddressProbeTask(
              network,
              address,
              phase,
              startedAt));
        }
      }
      // "dns_failure" here means no public address was left to probe, even if the lookup itself
      // answered.
      JSONObject dns = buildProbeResult(
          phase,
          "dns",
          tasks.isEmpty() ? "dns_failure" : "ok",
          at,
          startedRealtime,
          0);
      // Counts are reported up to 64 per family.
      dns.put("ipv4", Math.min(64, ipv4Count)).put("ipv6", Math.min(64, ipv6Count));
      results.add(dns);
      // Tasks that do not finish within 11 s come back cancelled and contribute no results.
      for (Future<List<JSONObject>> probe : probeExecutor.invokeAll(tasks, 11, TimeUnit.SECONDS)) {
        if (!probe.isCancelled()) {
          results.addAll(probe.get());
        }
      }
    } catch (TimeoutException ignored) {
      signal.cancel();
      results.add(buildProbeResult(phase, "dns", "timeout", at, startedRealtime, 0));
    } catch (ExecutionException ignored) {
      signal.cancel();
    } finally {
      // The lookup is cancelled on every exit path, including after a successful answer.
      signal.cancel();
    }
    if (results.isEmpty()) {
      results.add(buildProbeResult(phase, "dns", "dns_failure", at, startedRealtime, 0));
    }
    return results;
  }

  /**
   * Returns the preferred network if it matches, else the first match among all networks, or null.
   */
  public final Network findNetworkWithTransport(Network preferred, int transport) {
    if (hasTransport(preferred, transport)) {
      return preferred;
    }
    for (Network network : connectivity.getAllNetworks()) {
      if (hasTransport(network, transport)) {
        return network;
      }
    }
    return null;
  }

  /**
   * Appends probes to a copy of the pending report and advances its phase; pendingReport changes
   * only if the save commits, and the status for the new phase is published only after that.
   */
  public final void recordPhase(
      JSONObject request,
      List<JSONObject> measured,
      String nextPhase,
      boolean authoritative) throws JSONException {
    if (stopped) {
      return;
    }
    // Copying through a string keeps pendingReport unchanged if the save fails.
    JSONObject next = new JSONObject(pendingReport.toString());
    JSONObject report = next.getJSONObject("report");
    JSONArray probes = report.getJSONArray("probes");
    for (JSONObject probe : measured) {
      probes.put(probe);
    }
    next.put("phase", nextPhase);
    next.remove("disconnectedAt");
    if ("recovery".equals(nextPhase)) {
      next.put("canRecoverWithWifiAttached", authoritative);
    }
    // completedAt is the latest of clampDeadline(startedAt) and every probe's at: with a clamped
    // value of 5,000 and probes at 4,000 and 6,500 it becomes 6,500.
    if ("upload".equals(nextPhase)) {
      long completedAt = clampDeadline(request.getLong("startedAt"));
      for (int index = 0; index < probes.length(); index++) {
        completedAt = Math.max(
            completedAt,
            probes.getJSONObject(index).getLong("at"));
      }
      report.put("completedAt", completedAt);
    }
    if (savePending(next)) {
      if ("wifi".equals(nextPhase)) {
        setStatus("waiting_wifi", "");
      }
      if ("recovery".equals(nextPhase)) {
        setStatus("waiting_mobile", "");
      }
      if ("offline".equals(nextPhase)) {
        setStatus("waiting_mobile", "offline_recorded");
      }
    }
  }

  /**
   * Marks the report failed and drops its token; advance then skips it, and the next resumeUpload
   * discards it because validation requires a token.
   */
  public final void recordError(String value) throws JSONException {
    JSONObject next = new JSONObject(pendingReport.toString()).put("error", value);
    next.remove("token");
    if (savePending(next)) {
      setStatus("error", value);
    }
  }

  /**
   * Synchronous commit; on failure pendingReport keeps its old value and the status becomes a
   * storage error.
   */
  public final boolean savePending(JSONObject value) {
    if (stopped) {
      return false;
    }
    if (!prefs.edit().putString("pending", value.toString()).commit()) {
      setStatus("error", "storage_failed");
      return false;
    }
    pendingReport = value;
    return true;
  }

  /**
   * Publishing is not forced, so a state and error pair identical to the last message sends
   * nothing.
   */
  public final void setStatus(String nextState, String nextError) {
    state = nextState;
    error = nextError;
    publishStatus(false);
  }

  /**
   * Builds a status with state, the pending report's id or else reportId, any error, and the
   * active network label, where cellular outranks Wi-Fi and "none" covers everything else; force
   * sends it even when identical to the last message.
   */
  public final void publishStatus(boolean force) {
    if (stopped) {
      return;
    }
    JSONObject status = new JSONObject();
    try {
      status.put("type", "wifi-diagnostic-status").put("state", state);
      JSONObject report =
          pendingReport == null ? null : pendingReport.optJSONObject("report");
      String identifier =
          report == null ? reportId : report.optString("id");
      if (!identifier.isEmpty()) {
        status.put("id", identifier);
      }
      if (!error.isEmpty()) {
        status.put("error", error);
      }
      String network = "none";
      try {
        Network active = connectivity == null ? null : connectivity.getActiveNetwork();
        if (hasTransport(active, NetworkCapabilities.TRANSPORT_CELLULAR)) {
          network = "cellular";
        } else if (hasTransport(active, NetworkCapabilities.TRANSPORT_WIFI)) {
          network = "wifi";
        }
      } catch (SecurityException ignored) {
      }
      status.put("network", network);
    } catch (JSONException ignored) {
    }
    final String json = status.toString();
    if (!force && json.equals(lastStatusJson)) {
      return;
    }
    lastStatusJson = json;
    // Delivered on the main thread; the lambda uses the object built here, so later status changes
    // do not alter it.
    mainHandler.post(() -> listener.forward(status));
  }

  /**
   * Queues a task on the single scheduler thread, so tasks run one at a time in order; any
   * exception a task throws is stored as a storage_failed error.
   */
  public final void runOnWorker(Task task) {
    if (stopped) {
      return;
    }
    try {
      scheduler.execute(() -> {
        try {
          task.run();
        } catch (Exception ignored) {
          try {
            recordError("storage_failed");
          } catch (JSONException failed) {
            setStatus("error", "storage_failed");
          }
        }
      });
    } catch (RejectedExecutionException ignored) {
    }
  }
}
