package com.valnorel.mobile.util

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Holds the Retrofit [ApiService] and runs its calls.
 *
 * Callers use both `ApiServiceUtil.service` and `ApiServiceUtil.getService()`; both give the same
 * instance, built for the current [Const.BASE_URL] and rebuilt when that value changes.
 * The OkHttp client keeps the login session: the server's `Set-Cookie` is saved in
 * `SPUtils.COOKIE` and sent back as the `Cookie` header (logout and retCode 120 remove the key).
 */
object ApiServiceUtil {

    private const val CONNECT_TIMEOUT_S = 15L
    private const val READ_TIMEOUT_S = 30L

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
                .writeTimeout(READ_TIMEOUT_S, TimeUnit.SECONDS)
                .addInterceptor(SessionCookieInterceptor())
                .build()
    }

    private var builtFor: String? = null
    private var current: ApiService? = null

    /** The service for the current base URL (same instance as [getService]). */
    val service: ApiService
        @JvmName("serviceRef") get() = getService()

    @JvmStatic
    @Synchronized
    fun getService(): ApiService {
        val base = baseUrl()
        val cached = current
        if (cached != null && base == builtFor) return cached
        val created = Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
        current = created
        builtFor = base
        return created
    }

    /** Runs the call on the io scheduler and delivers to [subscriber] on the main thread. */
    @JvmStatic
    fun execute(observable: Observable<ResponseBody>, subscriber: Subscriber<ResponseBody>): Subscription {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber)
    }

    /** A UTF-8 text part for a JSON string. */
    @JvmStatic
    fun toRequestBody(json: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), json)
    }

    private fun baseUrl(): String {
        val base = Const.BASE_URL.trim()
        return if (base.endsWith("/")) base else "$base/"
    }

    /** Sends the saved session cookie and saves the one the server sets. */
    private class SessionCookieInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val saved = SPUtils.get(SPUtils.COOKIE, "") as? String ?: ""
            if (saved.isNotEmpty()) {
                request = request.newBuilder().header("Cookie", saved).build()
            }
            val response = chain.proceed(request)
            val setCookies = response.headers("Set-Cookie")
            if (setCookies.isNotEmpty()) {
                // Keep only "name=value" of each cookie; an empty value (a cleared cookie) drops it.
                val pairs = setCookies.map { it.substringBefore(';').trim() }
                        .filter { it.contains('=') && it.substringAfter('=').isNotEmpty() }
                if (pairs.isEmpty()) {
                    SPUtils.remove(SPUtils.COOKIE)
                } else {
                    SPUtils.put(SPUtils.COOKIE, pairs.joinToString("; "))
                }
            }
            return response
        }
    }
}
