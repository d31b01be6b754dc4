/*
 * Adds stored cookies to each outgoing request and passes cookies from the response back to the
 * storages. intercept reads cookies from every registered CookieStorage and sends the request on.
 * It then parses the Set-Cookie headers and gives them to each storage together with the response.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.safeHeader
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class CookiesInterceptor(private val cookieStorages: List<CookieStorage>) :
    Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookies: String = getCookies(request)
        val requestBuilder = request.newBuilder()
        val firstRequest: Request =
            when {
                cookies.isNotEmpty() ->
                    requestBuilder.safeHeader("Cookie", cookies).build()
                else ->
                    request
            }
        val response = chain.proceed(firstRequest)
        saveCookies(request, response)
        return response
    }

    private fun getCookies(request: Request): String {
        // Cookies from all storages are joined in list order: a=1 from one storage and b=2 from
        // another give "a=1; b=2". When there are no cookies the string is empty, and the request
        // is sent unchanged.
        return cookieStorages
            .asSequence()
            .flatMap { it -> it.getCookies(request.url).asSequence() }
            .map { "${it.name}=${it.value}" }
            .joinToString("; ")
    }

    private fun saveCookies(request: Request, response: Response) {
        val cookies = response.headers("Set-Cookie")
        if (cookies.isEmpty()) {
            return
        }
        cookies
            .map { Cookie.parse(request.url, it) }
            .filterIsInstance(Cookie::class.java)
            .let { cookieList ->
                cookieStorages.forEach { storage ->
                    storage.saveCookies(cookieList, response)
                }
            }

    }
}
