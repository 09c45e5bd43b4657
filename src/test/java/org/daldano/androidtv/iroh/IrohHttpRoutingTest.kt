/*
 * Tests IrohHttpRouting with plain OkHttp against a MockWebServer whose /p/ path serves as the
 * proxy base. Requests to iroh.invalid are sent under that base, and responses, Location headers,
 * redirects and HLS manifests are mapped back to iroh.invalid. Other hosts go straight through
 * unless media routing is active, and an unavailable proxy fails before any request is made.
 */
package org.daldano.androidtv.iroh

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class IrohHttpRoutingTest {
	/**
	 * Started during construction so that base can be computed in the next initializer. JUnit
	 * creates a new instance, and so a new server, for each test.
	 */
	private val server = MockWebServer().apply { start() }
	/**
	 * The server's host and port followed by /p/, under which every routed path is appended.
	 */
	private val base = server.url("/p/")

	@After
	fun tearDown() = server.shutdown()

	// Joined as the app joins them: routing on the application side, redirects on the network side.
	private fun client(
		proxy: () -> HttpUrl = { base },
		media: Boolean = false,
		active: () -> Boolean = { false },
	): OkHttpClient {
		// proxy is a function, so an unavailable proxy shows up as a failure at call time, as
		// noProxyFailsWithAnIOException checks.
		val routing = IrohHttpRouting(proxy)
		return OkHttpClient.Builder()
			.addInterceptor(routing.interceptor(media, active))
			.addNetworkInterceptor(routing.redirectInterceptor())
			.build()
	}

	/**
	 * Every request carries an explicit Host of iroh.invalid, so the tests also check that routing
	 * replaces that header.
	 */
	private fun OkHttpClient.get(url: String): Response =
		newCall(Request.Builder().url(url).header("Host", "iroh.invalid").build()).execute()

	private fun failure(call: () -> Unit): IOException = assertThrows(IOException::class.java, call)

	@Test
	fun logicalRequestTravelsUnderTheProxyBaseAndComesBackLogical() {
		server.enqueue(MockResponse().setBody("item"))
		// The query with its %20 must reach the server unchanged, and the response's request URL
		// must still read as the iroh.invalid one.
		client().get("http://iroh.invalid/Items/1?fields=a%20b").use {
			assertEquals("item", it.body!!.string())
			assertEquals("http://iroh.invalid/Items/1?fields=a%20b", it.request.url.toString())
		}
		val recorded = server.takeRequest()
		assertEquals("/p/Items/1?fields=a%20b", recorded.path)
		// The Host header is rewritten to the server's host and port.
		assertEquals("${server.hostName}:${server.port}", recorded.getHeader("Host"))
	}

	@Test
	fun locationsAndRedirectsStayUnderTheProxyBase() {
		// A 201 Location that points under the proxy base comes back rewritten to iroh.invalid.
		server.enqueue(MockResponse().setResponseCode(201).setHeader("Location", server.url("/p/Items/2?x=1")))
		client().get("http://iroh.invalid/Items").use {
			assertEquals("http://iroh.invalid/Items/2?x=1", it.header("Location"))
		}
		// The relative Location /Items/3?x=1 must be followed to /p/Items/3?x=1 on the server,
		// while the final response still reports the iroh.invalid URL.
		server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/Items/3?x=1"))
		server.enqueue(MockResponse().setBody("moved"))
		client().get("http://iroh.invalid/Items/old").use {
			assertEquals("moved", it.body!!.string())
			assertEquals("http://iroh.invalid/Items/3?x=1", it.request.url.toString())
		}
		// Discards the 201 request, leaving the redirect pair for the next two checks.
		server.takeRequest()
		assertEquals("/p/Items/old", server.takeRequest().path)
		assertEquals("/p/Items/3?x=1", server.takeRequest().path)
	}

	@Test
	fun hlsManifestsAreRewrittenToTheLogicalHostWithinTheirLimit() {
		// URLs under the proxy base inside the manifest become iroh.invalid URLs. The path suffix
		// is matched regardless of case, as the .M3U8 request shows.
		server.enqueue(MockResponse().setBody("#EXTM3U\n${server.url("/p/hls/1.ts?t=2")}\n"))
		client().get("http://iroh.invalid/videos/main.M3U8").use {
			// Content-Length is dropped, since rewriting changes the body's length.
			assertNull(it.header("Content-Length"))
			assertEquals("#EXTM3U\nhttp://iroh.invalid/hls/1.ts?t=2\n", it.body!!.string())
		}
		// With no .m3u8 in the path, the mpegurl Content-Type alone marks the body as a manifest.
		server.enqueue(
			MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody("${server.url("/p/a.ts")}")
		)
		client().get("http://iroh.invalid/live").use { assertEquals("http://iroh.invalid/a.ts", it.body!!.string()) }

		// A body of exactly 2 MiB (2,097,152 bytes) is accepted whole, and one byte more fails
		// with an IOException.
		val limit = 2 * 1024 * 1024
		server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(limit) { '#'.code.toByte() })))
		client().get("http://iroh.invalid/max.m3u8").use { assertEquals(limit, it.body!!.string().length) }
		server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(limit + 1) { '#'.code.toByte() })))
		assertEquals("Iroh HLS manifest exceeds 2 MiB", failure { client().get("http://iroh.invalid/big.m3u8") }.message)
	}

	@Test
	fun otherHostsPassStraightThroughUnlessMediaWhileActive() {
		// Three calls: the media client while inactive goes direct, a non-media client with active
		// true goes direct, and the media client once active goes under /p/.
		var active = false
		val media = client(media = true, active = { active })
		// A URL on the server itself rather than iroh.invalid, so it counts as another host.
		val direct = server.url("/Videos/1/stream").toString()
		repeat(3) { server.enqueue(MockResponse()) }

		media.get(direct).close()
		active = true
		client(active = { true }).get(direct).close()
		media.get(direct).close()

		assertEquals("/Videos/1/stream", server.takeRequest().path)
		assertEquals("/Videos/1/stream", server.takeRequest().path)
		assertEquals("/p/Videos/1/stream", server.takeRequest().path)
	}

	@Test
	fun noProxyFailsWithAnIOException() {
		// When proxy throws, the call must fail as an IOException with this message, and no
		// request may reach the server.
		val unavailable = client(proxy = { throw IllegalStateException("not paired") })
		assertEquals(
			"Iroh connection unavailable; check connectivity or pair again",
			failure { unavailable.get("http://iroh.invalid/") }.message,
		)
		assertEquals(0, server.requestCount)
	}
}
