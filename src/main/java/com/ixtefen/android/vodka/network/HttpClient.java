/*
 * Performs the initial login against the configured server and returns the signaling service
 * address. majorLogin builds a protobuf request with the app credentials, the account and a fixed
 * list of device attributes, encrypts it with EncryptionUtil and posts it through HttpWrapper. A
 * successful reply is decrypted, parsed, split into host and port, and folded into the client's
 * single VodkaNetConfigs instance. Every outcome comes back as a LoginResponseResult with an
 * ErrorCode; HTTP status and elapsed time are included except when an exception aborts the call.
 */
package com.ixtefen.android.vodka.network;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.LoginResponseData;
import com.ixtefen.android.vodka.model.LoginResponseResult;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.ixtefen.android.vodka.utils.LogSanitizer;
import com.ixtefen.android.vodka.utils.SystemInfoUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import protocommon.Common;

import protohttp.Http;

import timber.log.Timber;

/**
 * Utility class for HTTP operations
 */
public class HttpClient {
  private static final String HEADER_X_GA = "X-GA";
  private static final String HEADER_X_GA_VALUE = "v1 1";

  /**
   * Created once per client and updated in place on each successful login, so every returned
   * LoginResponseData references this same object.
   */
  private final VodkaNetConfigs netConfigs;
  private final VodkaConfig config;
  /**
   * Sent both as the VodkaSDKVersion header and as the SDK_VERSION filter value.
   */
  private final String sdkVersion;

  public HttpClient(VodkaConfig config, String sdkVersion) {
    this.netConfigs = new VodkaNetConfigs();
    this.config = config;
    this.sdkVersion = sdkVersion;
  }

  /**
   * @param openId accountId
   * @return voice server info
   */
  public LoginResponseResult majorLogin(String openId) {
    // config must be non-null, because it is read here, outside the try, so a NullPointerException
    // would reach the caller instead of becoming a MAJOR_LOGIN_FAILED result.
    final String region = config.getRegion();
    try {
      // Setup request parameters
      Http.CSMajorLoginReq.Builder reqBuilder = Http.CSMajorLoginReq.newBuilder();
      reqBuilder.setAppKey(config.getAppKey());
      reqBuilder.setAppSecret(config.getAppSecret());
      reqBuilder.setServerId(config.getServerId());
      reqBuilder.setAccountId(openId);
      reqBuilder.setRegion(region);

      // Kept in a local so the debug log below can read values back from the same list that was
      // sent.
      List<Common.SDK.ParamFilterValue> paramFilterValueList = createParamFilterValueList();
      // Add param filter values
      reqBuilder.addAllFilterValues(paramFilterValueList);

      Http.CSMajorLoginReq csReq = reqBuilder.build();

      // Logged only when the configured level is at or below Debug's value; the app secret passes
      // through LogSanitizer.redact first.
      if (isConfigDebugLogEnabled()) {
        Timber.d("MajorLogin Request: appKey=%s, appSecret=%s, accountId=%s, region=%s, serverId=%d, filterValueCount=%d, graphicQuality=%s, cpuCount=%s, memoryCapacityGb=%s",
            csReq.getAppKey(),
            LogSanitizer.redact(csReq.getAppSecret()),
            csReq.getAccountId(),
            csReq.getRegion(),
            csReq.getServerId(),
            csReq.getFilterValuesCount(),
            getFilterValue(paramFilterValueList, Common.SDK.EParamFilterType.EParamFilterType_GRAPHIC_QUALITY),
            getFilterValue(paramFilterValueList, Common.SDK.EParamFilterType.EParamFilterType_CPU_COUNT),
            getFilterValue(paramFilterValueList, Common.SDK.EParamFilterType.EParamFilterType_MEMORY_CAPACITY));
      }

      // Encrypt request data
      byte[] encryptedData = EncryptionUtil.encrypt(csReq.toByteArray());

      // Create HTTP request
      okhttp3.Request request = createMajorLoginRequest(encryptedData);
      // Timing starts after encryption, so costMs covers only the HTTP exchange and the handling
      // of the response.
      long startTime = System.currentTimeMillis();
      // Execute request
      try (Response response = HttpWrapper.execute(request)) {
        if (isConfigDebugLogEnabled()) {
          Timber.d("MajorLogin Response: %s", LogSanitizer.redactSensitiveLog(response.toString()));
        }

        if (response.isSuccessful()) {
          // A successful status with no body is treated as a login failure, not a parameter error.
          if (response.body() == null) {
            long costMs = System.currentTimeMillis() - startTime;
            return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, "Response body is null", null,
                response.code(), costMs);
          }

          byte[] responseBody = response.body().bytes();
          Http.CSMajorLoginResp csInfo;
          // The body is decrypted before protobuf parsing; a decryption or parse error lands in
          // the outer catch.
          byte[] decryptData = EncryptionUtil.decrypt(responseBody);
          csInfo = Http.CSMajorLoginResp.parseFrom(decryptData);

          if (isConfigDebugLogEnabled()) {
            Timber.d("MajorLogin Success: token=%s, voiceServiceAddress=%s, serverTimestamp=%d, valueCount=%d",
                LogSanitizer.redact(csInfo.getToken()),
                LogSanitizer.redactSensitiveLog(csInfo.getVoiceServiceAddress()),
                csInfo.getServerTimestamp(),
                csInfo.getValuesCount());
          }

          // Parse url information
          String[] serverUrlParts = csInfo.getVoiceServiceAddress().split(":");
          // The address must contain exactly one colon: "host:9000" gives host and port 9000,
          // while "host" or a value with several colons is rejected as INVALID_PARAMETER.
          if (serverUrlParts.length != 2) {
            long costMs = System.currentTimeMillis() - startTime;
            return new LoginResponseResult(ErrorCode.INVALID_PARAMETER,
                "Invalid server address format. Expected format: <IP>:<Port>", null, response.code(), costMs);
          }
          String token = csInfo.getToken();
          String ip = serverUrlParts[0];
          // A non-numeric port throws NumberFormatException, which the outer catch turns into
          // MAJOR_LOGIN_FAILED with no status or cost.
          int port = Integer.parseInt(serverUrlParts[1]);

          // Update net configs, only once the address is accepted: earlier results share them
          netConfigs.updateData(csInfo);

          Timber.i("Vodka init successful, signaling service address: %s, port: %d",
                   LogSanitizer.redactSensitiveLog(ip),
                   port);
          // Uses the log level held in the just-updated netConfigs, not the caller's config.
          if (isNetConfigDebugLogEnabled()) {
            Timber.d("Vodka init net configs: %s", LogSanitizer.redactSensitiveLog(netConfigs.toString()));
          }
          long costMs = System.currentTimeMillis() - startTime;
          return new LoginResponseResult(ErrorCode.SUCCESS, "suc",
              new LoginResponseData(ip, port, token, netConfigs), response.code(), costMs);
        } else {
          // Any non-2xx status is reported as INVALID_PARAMETER, with the code and reason phrase
          // in the message.
          long costMs = System.currentTimeMillis() - startTime;
          return new LoginResponseResult(ErrorCode.INVALID_PARAMETER,
              "Request failed: " + response.code() + " - " + response.message(), null, response.code(), costMs);
        }
      }
    } catch (Exception e) {
      // This two-argument result carries no data, status code or cost.
      Timber.e("MajorLogin request failed: %s", redactedExceptionMessage(e));
      return new LoginResponseResult(ErrorCode.MAJOR_LOGIN_FAILED, e.getLocalizedMessage());
    }
  }

  /**
   * The binary body is posted to config.getServerUrl() as is, with no path appended.
   */
  private okhttp3.Request createMajorLoginRequest(byte[] encryptedData) {
    RequestBody requestBody = RequestBody.create(encryptedData,
                              MediaType.parse("application/octet-stream"));

    return new Request.Builder()
           .url(config.getServerUrl())
           .header(HEADER_X_GA, HEADER_X_GA_VALUE)
           .header("VodkaSDKVersion", sdkVersion)
           .post(requestBody)
           .build();
  }

  /**
   * Produces twelve entries in a fixed order; numeric values such as graphic quality, core count
   * and memory in gigabytes are sent as decimal strings.
   */
  private List<Common.SDK.ParamFilterValue> createParamFilterValueList() {
    List<Common.SDK.ParamFilterValue> list = new ArrayList<>();
    // REGION
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_REGION, config.getRegion()));
    // SYSTEM_VERSION
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SYSTEM_VERSION,
      SystemInfoUtils.getAndroidVersion()));
    // CPU_ARC
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_ARC,
      SystemInfoUtils.getCpuArchitecture()));
    // CPU_CHIP
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_CHIP,
      SystemInfoUtils.getCpuModel()));
    // PHONE_COMPANY
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_PHONE_COMPANY,
      SystemInfoUtils.getPhoneManufacturer()));
    // PHONE_MODEL
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_PHONE_MODEL,
      SystemInfoUtils.getPhoneModel()));
    // DEVICE_ID, spaces replaced with underscores
    final String deviceId = SystemInfoUtils.getDeviceIdentifier().replace(' ', '_');
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_DEVICE_ID, deviceId));
    // SDK_VERSION
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SDK_VERSION, sdkVersion));
    // SDK_PLATFORM
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM,
      SystemInfoUtils.getPlatform()));
    // GRAPHIC_QUALITY
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_GRAPHIC_QUALITY,
                                    String.valueOf(config.getGraphicQuality())));
    // CPU_COUNT
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_CPU_COUNT,
                                    String.valueOf(SystemInfoUtils.getNumberOfCores())));
    // MEMORY_CAPACITY
    list.add(createParamFilterValue(Common.SDK.EParamFilterType.EParamFilterType_MEMORY_CAPACITY,
                                    String.valueOf(SystemInfoUtils.getTotalMemoryGigabytes())));
    return list;
  }

  private Common.SDK.ParamFilterValue createParamFilterValue(Common.SDK.EParamFilterType type, String value) {
    return Common.SDK.ParamFilterValue.newBuilder()
           .setParamFilterType(type)
           .setValue(value)
           .build();
  }

  /**
   * A linear search that returns the first entry of the given type, or "" when none matches.
   */
  private String getFilterValue(List<Common.SDK.ParamFilterValue> values, Common.SDK.EParamFilterType type) {
    for (Common.SDK.ParamFilterValue value : values) {
      if (value.getParamFilterType() == type) {
        return value.getValue();
      }
    }
    return "";
  }

  /**
   * Same format as the reporter's helper: the class name alone when the message is null, otherwise
   * the name plus the redacted message.
   */
  private static String redactedExceptionMessage(Exception e) {
    String message = e.getLocalizedMessage();
    if (message == null) {
      return e.getClass().getSimpleName();
    }
    return e.getClass().getSimpleName() + ": " + LogSanitizer.redactSensitiveLog(message);
  }

  /**
   * False when config is null; otherwise the normalized level enables these logs when its value is
   * at or below Debug's.
   */
  private boolean isConfigDebugLogEnabled() {
    return config != null && VodkaLogLevel.Companion.normalize(config.getLogLevel()) <= VodkaLogLevel.Debug.getValue();
  }

  /**
   * No null check is needed here because the constructor always creates netConfigs.
   */
  private boolean isNetConfigDebugLogEnabled() {
    return netConfigs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
  }
}
