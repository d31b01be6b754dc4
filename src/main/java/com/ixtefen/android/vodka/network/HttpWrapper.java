/*
 * Holds one OkHttpClient, built when the class loads and shared by every caller, and runs requests
 * on it synchronously with header-redacted logging and a fixed timeout.
 */
package com.ixtefen.android.vodka.network;

import com.ixtefen.android.vodka.utils.LogSanitizer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class HttpWrapper {
  private static final OkHttpClient client = createHttpClient();

  private static okhttp3.OkHttpClient createHttpClient() {
    // Log HTTP request
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message ->
      Timber.tag("OkHttp").d(LogSanitizer.redactSensitiveLog(message)));
    // Authorization values are hidden in the log lines, and each line also passes through
    // LogSanitizer before reaching Timber.
    logging.redactHeader("Authorization");
    logging.redactHeader("authorization");
    logging.setLevel(HttpLoggingInterceptor.Level.BASIC); // Avoid logging request/response bodies

    // callTimeout limits the whole call, from connecting through reading the body, to 30 seconds.
    return new okhttp3.OkHttpClient.Builder()
           .addInterceptor(logging)
           .callTimeout(30L, TimeUnit.SECONDS)
           .build();
  }

  public static OkHttpClient getClient() {
    return client;
  }

  /**
   * Blocks the calling thread until a response arrives or the call fails. The caller must close
   * the Response, as EventReporter and HttpClient do with try-with-resources.
   */
  public static Response execute(Request request) throws IOException {
    return client.newCall(request).execute();
  }
}
