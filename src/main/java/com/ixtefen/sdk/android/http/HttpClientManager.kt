/*
 * Holds the SDK's OkHttp configuration and the registries its interceptors draw on. basicClient
 * carries only the disk cache and the SDK thread pool. defaultClient derives from it and adds
 * timeouts and the interceptor chain from defaultConfigs, and buildClient layers extra
 * interceptors on top of that. Backup host providers, cookie storages, global interceptors and
 * filtered logging APIs are registered here and handed to those interceptors.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.executor.MSDKThreadPools
import com.ixtefen.sdk.android.runCatchingError
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

internal object HttpClientManager {

    private val backupHostProviders = mutableListOf<BackupHostProvider>()
    private val cookieStorages = CopyOnWriteArrayList<CookieStorage>()
    private val globalInterceptors: MutableSet<Interceptor> = mutableSetOf()

    private val filterLoggingApis: MutableSet<String> = mutableSetOf()

    internal val backupHostFinder: BackupHostFinder = BackupHostFinder(backupHostProviders)

    private val basicClient by lazy {
        // A 10 MiB response cache under the app cache directory, reused by clients derived through
        // newBuilder.
        val cache = Cache(File(MSDK.application.cacheDir, "msdk_http_cache"), 10L * 1024 * 1024)

        val dispatcher = Dispatcher(MSDKThreadPools.default)

        val builder = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .cache(cache)

        builder.build()
    }

    private val defaultClient by lazy {
        HttpClientManager.run {
            defaultConfigs(basicClient.newBuilder()).build()
        }
    }

    private fun defaultConfigs(
        builder: OkHttpClient.Builder,
        vararg interceptors: Interceptor
    ): OkHttpClient.Builder {
        builder.readTimeout(60, TimeUnit.SECONDS)
        builder.connectTimeout(60, TimeUnit.SECONDS)

        // refresh interceptor
        builder.interceptors().clear()
        // Clearing both lists keeps a builder taken from defaultClient from carrying the old
        // chain, so buildClient does not duplicate interceptors.
        builder.networkInterceptors().clear()

        builder.addInterceptor(UserAgentInterceptor { UserAgentGenerator.generate() })
        builder.addInterceptor(CookiesInterceptor(cookieStorages))
        builder.addInterceptor(BackupHostInterceptor(backupHostFinder))

        for (i in interceptors) {
            builder.addInterceptor(i)
        }

        for (i in globalInterceptors) {
            builder.addInterceptor(i)
        }

        // Added last among application interceptors, so it sees the request after all the others
        // have changed it.
        builder.addInterceptor(LoggingInterceptor(filterLoggingApis))

        return builder
    }

    internal fun buildClient(vararg interceptors: Interceptor): OkHttpClient {
        return when {
            // defaultClient is lazy, so global interceptors registered after its first use do not
            // reach it; clients built with extra interceptors read the current set.
            interceptors.isEmpty() -> defaultClient
            else -> {
                defaultConfigs(defaultClient.newBuilder(), *interceptors).build()
            }
        }
    }

    fun addGlobalInterceptors(vararg interceptors: Interceptor) {
        this.globalInterceptors.addAll(interceptors)
    }

    /**
     * Returns basicClient, which lacks the timeouts and interceptors that defaultConfigs adds.
     */
    fun sharedClient(): OkHttpClient {
        return basicClient
    }

    fun addBackupHostProvider(provider: BackupHostProvider) {
        backupHostProviders.add(provider)
    }

    fun addCookieStorage(storage: CookieStorage) {
        cookieStorages.add(storage)
    }

    internal suspend fun checkHostConnectivity(host: String): Result<Boolean> = withContext(MSDKDispatchers.IO) {
        checkHostConnectivityBlock(host)
    }

    suspend fun autoSwitchHost(url: String): Result<String> {
        return runCatchingError {
            autoSwitchHostBlock(url)
        }
    }


    fun addFilterLoggingApi(vararg apis: String) {
        filterLoggingApis.addAll(apis)
    }
}
