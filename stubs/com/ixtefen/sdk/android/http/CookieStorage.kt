// Stand-in for the platform SDK's cookie store interface (CookieStorage) that http/CookiesInterceptor.kt reads and fills.
package com.ixtefen.sdk.android.http

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Response

internal interface CookieStorage {
    fun getCookies(url: HttpUrl): List<Cookie>
    fun saveCookies(cookies: List<Cookie>, response: Response)
}
