/*
 * Builds telemetry events for the auth, signaling login, channel join, voice connect and voice
 * quality steps and posts them encrypted to a list of report endpoints. The constructor decides
 * once whether reporting is live: a null config, the disabled flag, an empty address list or an
 * empty token leaves the URL list and token empty. In that case isInitialized is false and
 * reportEvent drops every event. Each logEvent method fills a payload from the shared identity
 * fields plus its arguments and wraps its Gson JSON in a VodkaPayload. It then hands the wrapper
 * to ThreadUtil.runOnNetworkThread, where sendLogEvent tries the URLs in order until one succeeds.
 */
package com.ixtefen.android.vodka.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SystemInfoUtils;
import com.ixtefen.android.vodka.utils.ThreadUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Class for reporting events to Vodka server
 */
public class EventReporter {
  /**
   * Appended to each base address, so a base B is posted to as B + "/LogEvent"; a base ending in
   * "/" would produce a double slash.
   */
  private static final String LOG_EVENT_PATH = "/LogEvent";
  /**
   * The same header pair is also sent by HttpClient on its login request.
   */
  private static final String HEADER_X_GA = "X-GA";
  private static final String HEADER_X_GA_VALUE = "v1 1";
  /**
   * Reconnect flags go out as 1/0 ints, while the signaling login result goes out as the strings
   * "true"/"false".
   */
  private static final int IS_RECONNECT_FALSE = 0;
  private static final int IS_RECONNECT_TRUE = 1;
  /**
   * One Gson instance is shared by all reporters and serializes both the inner event payload and
   * the VodkaPayload wrapper.
   */
  private static final Gson gson = new Gson();
  /**
   * Content type attached to the encrypted bytes built from the wrapper JSON.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  /**
   * Returned by getNetworkType when no specific type is known, as opposed to ERROR when reading
   * connectivity throws.
   */
  private static final String NETWORK_TYPE_OTHER = "OTHER";
  private static final String NETWORK_TYPE_ERROR = "ERROR";

  /**
   * Empty whenever reporting is disabled; otherwise a copy of the configured addresses, tried in
   * list order.
   */
  private final List<String> eventReportUrls;
  private final String accountId;
  private final String region;
  private final String appKey;
  private final String sdkVersion;
  /**
   * Used in the Authorization header; it is empty exactly when the constructor disabled reporting.
   */
  private final String token;
  private final String authUrl;
  /**
   * Application context, or null when none was given; read only by getNetworkType.
   */
  private final Context appContext;

  /**
   * Identity strings are stored null-safe before any check, so events carry "" instead of null,
   * and appContext is kept even when reporting ends up disabled.
   */
  public EventReporter(Context context, VodkaNetConfigs netConfigs, String token, String accountId, String region,
                       String appKey, String sdkVersion, String authUrl) {
    this.accountId = emptyIfNull(accountId);
    this.region = emptyIfNull(region);
    this.appKey = emptyIfNull(appKey);
    this.sdkVersion = emptyIfNull(sdkVersion);
    this.authUrl = emptyIfNull(authUrl);
    this.appContext = context == null ? null : context.getApplicationContext();
    // Validate required dependencies
    if (netConfigs == null) {
      Timber.e("netConfigs is null, cannot create event reporter");
      this.eventReportUrls = Collections.emptyList();
      this.token = "";
      return;
    }

    if (!netConfigs.isEventReportEnable()) {
      Timber.d("eventReport is disabled, event reporter will not start");
      this.eventReportUrls = Collections.emptyList();
      this.token = "";
      return;
    }

    List<String> addresses = netConfigs.getEventReportAddresses();
    if (addresses.isEmpty()) {
      Timber.e("eventReportAddress is null, cannot create event reporter");
      this.eventReportUrls = Collections.emptyList();
      this.token = "";
      return;
    }

    // Checked last, so a null or empty token disables reporting even when valid addresses exist.
    if (token == null || token.isEmpty()) {
      Timber.d("eventReport token is empty, cannot create event reporter");
      this.eventReportUrls = Collections.emptyList();
      this.token = "";
      return;
    }

    // Copied into a new list, so later changes to the config's list do not change where this
    // reporter posts.
    this.eventReportUrls = Collections.unmodifiableList(new ArrayList<>(addresses));
    this.token = token;
  }

  /**
   * errCode is sent as its decimal string, for example -3 becomes "-3". OS release, device model,
   * CPU architecture and core count are read at call time.
   */
  public void logEventVodkaAuth(int errCode, long costMs) {
    VodkaAuthPayload payload = new VodkaAuthPayload(accountId, region, appKey, sdkVersion, "Android",
                              android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, authUrl, costMs, String.valueOf(errCode),
                              SystemInfoUtils.getCpuArchitecture(), SystemInfoUtils.getNumberOfCores());
    reportEvent(new VodkaPayload(EventType.VodkaAuth, gson.toJson(payload)));
  }

  /**
   * isReconnect becomes 1 or 0 and isSuccess becomes "true" or "false". The network type is
   * sampled when the event is logged, not when it is sent.
   */
  public void logEventSignalingLogin(String channelId,
                                     String serverIp,
                                     int serverPort,
                                     long costMs,
                                     int retryCount,
                                     boolean isReconnect,
                                     boolean isSuccess) {
    VodkaSignalingLoginPayload payload = new VodkaSignalingLoginPayload(accountId, channelId, region,
        appKey, serverIp, serverPort, getNetworkType(), isReconnect ? IS_RECONNECT_TRUE : IS_RECONNECT_FALSE,
        retryCount, costMs, isSuccess ? "true" : "false");
    reportEvent(new VodkaPayload(EventType.VodkaSignalingLogin, gson.toJson(payload)));
  }

  /**
   * Carries only identity, channel, the caller's result code and cost, with no network type.
   */
  public void logEventJoinChannel(String channelId, int result, long costMs) {
    VodkaJoinPayload payload = new VodkaJoinPayload(accountId, channelId, region, appKey, result, costMs);
    reportEvent(new VodkaPayload(EventType.VodkaJoin, gson.toJson(payload)));
  }

  /**
   * connectState is dereferenced while the payload is built, before any initialization check, so a
   * null value throws even when reporting is disabled.
   */
  public void logEventVoiceConnect(String channelId,
                                   String voiceServerIp,
                                   int voiceServerPort,
                                   int retryCount,
                                   long costMs,
                                   boolean isReconnect,
                                   VodkaConnectState connectState) {
    VodkaVoiceConnectPayload payload = new VodkaVoiceConnectPayload(accountId, channelId, region,
                                       appKey, 0, voiceServerIp, voiceServerPort, getNetworkType(),
                                       isReconnect ? IS_RECONNECT_TRUE : IS_RECONNECT_FALSE, retryCount, costMs, connectState.getValue());
    reportEvent(new VodkaPayload(EventType.VodkaVoiceConnect, gson.toJson(payload)));
  }

  /**
   * Metrics are passed through unchanged, so units are the caller's, and the current network type
   * is appended last.
   */
  public void logEventVoiceQuality(String channelId, String voiceServerIp,
                                   int voiceServerPort,
                                   long rtpPacketResent,
                                   long rtpPacketSent,
                                   float packetLossRate,
                                   double totalPacketSendDelay,
                                   double jitter,
                                   double totalPlayoutDelay,
                                   double jitterBufferDelay,
                                   double currentRoundTripTime,
                                   double totalRoundTripTime,
                                   double bbDelay,
                                   double ping,
                                   String audioRoute,
                                   String audioRouteDetail) {
    VodkaVoiceQualityPayload payload = new VodkaVoiceQualityPayload(accountId, channelId, region,
        appKey, rtpPacketResent, rtpPacketSent, packetLossRate, voiceServerIp, voiceServerPort,
        totalPacketSendDelay, jitter, totalPlayoutDelay, jitterBufferDelay, currentRoundTripTime, totalRoundTripTime, bbDelay, ping,
        audioRoute, audioRouteDetail, getNetworkType());
    reportEvent(new VodkaPayload(EventType.VodkaVoiceQuality, gson.toJson(payload)));
  }

  /**
   * The caller has already built and serialized the event by now; only the send is skipped when
   * reporting is disabled.
   */
  private void reportEvent(VodkaPayload payload) {
    if (payload != null && isInitialized()) {
      ThreadUtil.runOnNetworkThread(() -> {
        sendLogEvent(payload, eventReportUrls, token);
      });
    }
  }

  /**
   * Both fields are final, so the answer is fixed for the life of the instance.
   */
  public boolean isInitialized() {
    return !eventReportUrls.isEmpty() && !token.isEmpty();
  }

  /**
   * Sends the same encrypted body to each URL in turn. The first 2xx response ends the call, while
   * a non-2xx code or an IOException moves on to the next URL. For URLs [A, B] where A answers 503
   * and B answers 200, A is logged as failed and the method returns after B; if every URL fails,
   * one error is logged.
   */
  private void sendLogEvent(VodkaPayload payload, List<String> eventReportUrls, String token) {
    try {
      // Serializes the whole wrapper, so the event JSON built by the logEvent method is nested
      // inside it as a string.
      String payloadJson = gson.toJson(payload);
      // Only the event type and inner payload length are logged, never the payload itself.
      Timber.d("Sending LogEvent: eventType=%s, payloadLength=%d",
               payload.getEventType(),
               payload.getPayload() == null ? 0 : payload.getPayload().length());
      // Encrypted once outside the loop, so every URL receives identical bytes.
      byte[] encryptedData = EncryptionUtil.encryptJson(payloadJson);
      Timber.d("Encrypted LogEvent bytes: %d", encryptedData.length);

      // An exception outside the inner try, such as OkHttp rejecting a malformed URL in
      // Request.Builder.url, goes to the outer catch and skips the remaining URLs.
      for (String url : eventReportUrls) {
        Timber.d("Sending LogEvent to URL: %s", LogSanitizer.redactSensitiveLog(url));

        // Use the event reporting URL
        String requestUrl = url + LOG_EVENT_PATH;

        // Create request body
        RequestBody requestBody = RequestBody.create(encryptedData, JSON);

        // Build request with headers
        Request request = new Request.Builder()
            .url(requestUrl)
            .header(HEADER_X_GA, HEADER_X_GA_VALUE)
            .header("Authorization", "bearer " + token)
            .post(requestBody)
            .build();

        // try-with-resources closes every response, including failed ones, before the next URL is
        // tried.
        try (Response response = HttpWrapper.execute(request)) {
          if (response.isSuccessful()) {
            Timber.d("LogEvent response: %s", response.code());
            return;
          }
          Timber.w("LogEvent request failed, switch to next URL: eventType=%s, code=%d",
                   payload.getEventType(),
                   response.code());
        } catch (IOException e) {
          Timber.w("LogEvent request failed, switch to next URL: eventType=%s, error=%s",
                   payload.getEventType(),
                   LogSanitizer.redactSensitiveLog(e.getMessage()));
        }
      }
      Timber.e("LogEvent request failed after all URLs tried: eventType=%s", payload.getEventType());
    } catch (Exception e) {
      // Reached for errors from serialization, encryption or request building.
      Timber.e("Failed to send log event:%s, error=%s",
               payload.getEventType(),
               redactedExceptionMessage(e));
    }
  }

  /**
   * Returns just the simple class name when the message is null, such as "NullPointerException";
   * otherwise it returns the name, a colon and the redacted message.
   */
  private static String redactedExceptionMessage(Exception e) {
    String message = e.getLocalizedMessage();
    if (message == null) {
      return e.getClass().getSimpleName();
    }
    return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
  }

  /**
   * Lets the constructor store "" for identity fields the caller left null.
   */
  private static String emptyIfNull(String value) {
    return value == null ? "" : value;
  }

  /**
   * Returns "OTHER" when there is no context, no connectivity service, no connected active
   * network, or a type not listed below. It returns "ERROR" if the lookup throws a
   * RuntimeException, such as a SecurityException.
   */
  private String getNetworkType() {
    if (appContext == null) {
      return NETWORK_TYPE_OTHER;
    }

    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        return NETWORK_TYPE_OTHER;
      }
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

      // A network that exists but is not connected counts as OTHER rather than its transport type.
      if (activeNetwork != null && activeNetwork.isConnected()) {
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
          return "WIFI";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
          // Mobile networks are labelled by their radio subtype instead of a single "MOBILE"
          // label.
          return mapMobileNetworkType(activeNetwork.getSubtype());
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
          return "ETHERNET";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
          return "BLUETOOTH";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
          return "VPN";
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX) {
          return "WIMAX";
        }
      }

      return NETWORK_TYPE_OTHER;
    } catch (RuntimeException e) {
      Timber.w(e, "Failed to get network type");
      return NETWORK_TYPE_ERROR;
    }
  }

  /**
   * Maps a TelephonyManager subtype to a label, for example NETWORK_TYPE_LTE yields "LTE" and an
   * unlisted subtype yields "OTHER".
   */
  private static String mapMobileNetworkType(int subtype) {
    // NR is recognised only on Android Q or later. On older releases the same subtype value falls
    // through the switch to OTHER, because no case lists it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        subtype == TelephonyManager.NETWORK_TYPE_NR) {
      return "NR";
    }

    switch (subtype) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
        return "GPRS";
      case TelephonyManager.NETWORK_TYPE_EDGE:
        return "EDGE";
      case TelephonyManager.NETWORK_TYPE_UMTS:
        return "UMTS";
      case TelephonyManager.NETWORK_TYPE_CDMA:
        return "CDMA";
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
        return "EVDO_0";
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
        return "EVDO_A";
      // The label uses an uppercase X, unlike the constant name.
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        return "1XRTT";
      case TelephonyManager.NETWORK_TYPE_HSDPA:
        return "HSDPA";
      case TelephonyManager.NETWORK_TYPE_HSUPA:
        return "HSUPA";
      case TelephonyManager.NETWORK_TYPE_HSPA:
        return "HSPA";
      case TelephonyManager.NETWORK_TYPE_IDEN:
        return "IDEN";
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
        return "EVDO_B";
      case TelephonyManager.NETWORK_TYPE_LTE:
        return "LTE";
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return "EHRPD";
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        return "HSPAP";
      case TelephonyManager.NETWORK_TYPE_GSM:
        return "GSM";
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return "TD_SCDMA";
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return "IWLAN";
      default:
        return NETWORK_TYPE_OTHER;
    }
  }
}
