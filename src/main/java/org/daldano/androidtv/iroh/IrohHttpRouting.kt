/*
 * Routes OkHttp requests for a placeholder host through a proxy base URL fetched on each routed
 * call, then maps responses back so callers see only the placeholder. The main interceptor
 * rewrites URLs, Location headers and HLS manifests, and it tags routed requests with their base
 * for the redirect interceptor.
 */
package org.daldano.androidtv.iroh

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class IrohHttpRouting(
	private val proxy: () -> HttpUrl,
) {
	/**
	 * When media is true and active() returns true, every request is routed whatever its host.
	 */
	fun interceptor(
		media: Boolean = false,
		active: () -> Boolean = { false },
	) = Interceptor { chain ->
		val request = chain.request()
		if (request.url.host != LOGICAL_HOST && (!media || !active()))
			return@Interceptor chain.proceed(request)
		// Any exception from proxy() is rethrown as an IOException without its cause.
		val base = try {
			proxy()
		} catch (e: Exception) {
			throw IOException("Iroh connection unavailable; check connectivity or pair again")
		}
		// The base path should end in a slash: base /p/ and request /a.m3u8?x=1 give
		// /p/a.m3u8?x=1.
		val target = base.newBuilder()
			.encodedPath(base.encodedPath + request.url.encodedPath.removePrefix("/"))
			.encodedQuery(request.url.encodedQuery)
			.build()
		val response = chain.proceed(
			request.newBuilder()
				.url(target)
				.tag(RoutedRequest::class.java, RoutedRequest(base))
				.removeHeader("Host")
				.build()
		)
		val logical = logical(response.request.url, base)
		val rewritten = response.newBuilder().request(request.newBuilder().url(logical).build())
		response.header("Location")?.let {
			logical.resolve(it)?.let { location -> rewritten.header("Location", logical(location, base).toString()) }
		}
		val body = response.body
		if (body != null && isHls(response, logical)) {
			// request(MAX_HLS + 1) returns true only when the body holds more than 2 MiB.
			if (body.source().request(MAX_HLS + 1)) {
				response.close()
				throw IOException("Iroh HLS manifest exceeds 2 MiB")
			}
			// Rewrite absolute URLs in the manifest back to the logical host
			val text = body.string().replace(Regex("https?://[^\\s\\\"<>]+")) { match ->
				val value = match.value
				runCatching { logical(value.toHttpUrl(), base).toString() }.getOrDefault(value)
			}
			// The rewritten body differs from the original, so these headers no longer describe
			// it.
			rewritten.removeHeader("Content-Length").removeHeader("Content-Encoding")
				.body(text.toResponseBody(body.contentType()))
		}
		rewritten.build()
	}

	fun redirectInterceptor() = Interceptor { chain ->
		val request = chain.request()
		val response = chain.proceed(request)
		val routed = request.tag(RoutedRequest::class.java) ?: return@Interceptor response
		val base = routed.base
		val location = response.header("Location")
			?: return@Interceptor response
		// Only redirects of requests on the base port and under the base path are rewritten.
		if (request.url.port != base.port || !request.url.encodedPath.startsWith(base.encodedPath))
			return@Interceptor response
		val resolved = request.url.resolve(location) ?: return@Interceptor response
		// A Location under the base keeps its relative path, and any other path is put under the
		// base, so /x on another host becomes the base path plus x.
		val path = if (resolved.host == base.host && resolved.port == base.port && resolved.encodedPath.startsWith(base.encodedPath))
			resolved.encodedPath.removePrefix(base.encodedPath)
		else
			resolved.encodedPath.removePrefix("/")
		val result = base.newBuilder()
			.encodedPath(base.encodedPath + path)
			.encodedQuery(resolved.encodedQuery)
			.build()
		response.newBuilder().header("Location", result.toString()).build()
	}

	// Maps a proxied URL back onto the logical iroh host
	private fun logical(url: HttpUrl, base: HttpUrl): HttpUrl {
		val path =
			if (url.host == base.host && url.port == base.port && url.encodedPath.startsWith(base.encodedPath))
				"/" + url.encodedPath.removePrefix(base.encodedPath)
			else url.encodedPath
		return url.newBuilder().scheme("http").host(LOGICAL_HOST).port(80).encodedPath(path).build()
	}

	private fun isHls(response: Response, url: HttpUrl) = url.encodedPath.endsWith(".m3u8", true) ||
		response.header("Content-Type").orEmpty().contains("mpegurl", true)

	private class RoutedRequest(val base: HttpUrl)

	private companion object {
		const val LOGICAL_HOST = "iroh.invalid"
		const val MAX_HLS = 2L * 1024 * 1024
	}
}
