/*
 * Tests ServerAddActivity in Robolectric against the StubHost server. It covers pairing, plain
 * addresses, errors, resuming and forgetting a saved pairing, network callbacks, and the app's
 * OkHttpClient fetching ADDRESS. Each pairing uses one response for its HEAD request, and a
 * successful submit then sends one request for the address before SettingsActivity is opened.
 */
package org.daldano.androidtv.ui

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.github.privafen.kausway.StubHost
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.daldano.androidtv.BuildConfig
import org.daldano.androidtv.R
import org.daldano.androidtv.iroh.IrohTransport
import org.daldano.androidtv.ui.settings.SettingsActivity
import org.daldano.androidtv.ui.startup.ServerAddActivity
import org.daldano.androidtv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerAddActivityTest {
	@get:Rule
	val host = StubHost()
	private val server = host.server

	/**
	 * setup() runs create, start and resume, so onCreate has already read hasSavedPairing and set
	 * the listeners.
	 */
	private fun start() = Robolectric.buildActivity(ServerAddActivity::class.java).setup().get()

	private fun ServerAddActivity.submit(address: String) {
		findViewById<EditText>(R.id.address).setText(address)
		findViewById<Button>(R.id.confirm).performClick()
	}

	/**
	 * The class name of the activity this screen asked to start, or null if it has started none.
	 */
	private fun ServerAddActivity.opened() = shadowOf(this).peekNextStartedActivity()?.component?.className

	private val ServerAddActivity.error get() = findViewById<TextView>(R.id.error).text.toString()

	private val ServerAddActivity.resume get() = findViewById<Button>(R.id.iroh_resume)

	/**
	 * The same Koin singleton the activity injects, so a pairing made here is seen by the screen.
	 */
	private val transport get() = GlobalContext.get().get<IrohTransport>()

	@Test
	fun pairingFromTheScreenOpensSettings() {
		val activity = start()
		// The identity line must contain both build values as the iroh_build_identity string
		// formats them.
		assertTrue(activity.findViewById<TextView>(R.id.iroh_build_identity).text
			.contains("${BuildConfig.IROH_SOURCE_REVISION} · Kausway SDK ${BuildConfig.KAUSWAY_SDK_VERSION}"))
		server.enqueue(MockResponse())
		server.enqueue(MockResponse().setBody("home"))

		// The spaces around the invitation are trimmed before it is recognised as pairing input.
		activity.submit(" kausway://invite/abc ")
		waitUntil { activity.opened() != null }

		assertEquals(SettingsActivity::class.java.name, activity.opened())
		assertEquals("HEAD", server.takeRequest().method)
		val request = server.takeRequest()
		// After the HEAD request, connect requests ADDRESS, which reaches the server as GET /.
		assertEquals("GET /", "${request.method} ${request.path}")
	}

	@Test
	fun plainAddressIsConnectedDirectly() {
		val activity = start()
		server.enqueue(MockResponse())

		activity.submit(server.url("/web/").toString())
		waitUntil { activity.opened() != null }

		assertEquals("/web/", server.takeRequest().path)
		// A plain address makes exactly one request, so no pairing took place.
		assertEquals(1, server.requestCount)
	}

	@Test
	fun blankAddressAndFailuresShowTheirError() {
		val activity = start()
		// Blank input shows its message at once, with no request made.
		activity.submit("   ")
		assertEquals(activity.getString(R.string.lbl_valid_server_address), activity.error)

		server.enqueue(MockResponse().setResponseCode(503))
		activity.submit(server.url("/").toString())
		waitUntil { activity.error.isNotEmpty() }
		// A non-2xx status becomes the message that is shown.
		assertEquals("Server answered 503", activity.error)

		// With the server gone, pairing fails and its message, which must mention "can't be
		// reached", is shown, and no activity is opened.
		server.shutdown()
		activity.submit("K1-ABCD-EFGH")
		waitUntil { activity.error.isNotEmpty() }
		assertTrue(activity.error, activity.error.contains("can't be reached"))
		assertNull(activity.opened())
	}

	@Test
	fun resumeConnectsThroughTheSavedPairing() {
		// With no saved pairing yet, Resume is hidden.
		assertEquals(View.GONE, start().resume.visibility)
		server.enqueue(MockResponse())
		// Pairing outside the screen saves it, so the next activity shows Resume.
		runBlocking { transport.pair("K1ABCD") }

		val activity = start()
		assertEquals(View.VISIBLE, activity.resume.visibility)
		server.enqueue(MockResponse())
		activity.resume.performClick()
		waitUntil { activity.opened() != null }

		assertEquals("HEAD", server.takeRequest().method)
		assertEquals("GET", server.takeRequest().method)
		// The HEAD request came from the earlier pairing and the GET from resume's connect. A
		// count of 2 shows that resume did not pair again.
		assertEquals(2, server.requestCount)
	}

	@Test
	fun forgetHidesResumeOnTheNextStart() {
		server.enqueue(MockResponse())
		runBlocking {
			transport.pair("kausway://invite/abc")
			// forget removes the saved pairing, so the next start hides Resume.
			transport.forget()
		}
		assertEquals(View.GONE, start().resume.visibility)
	}

	@Test
	fun networkChangesReachTheClient() {
		val context = RuntimeEnvironment.getApplication()
		server.enqueue(MockResponse())
		runBlocking { transport.pair("kausway://invite/abc") }
		server.enqueue(MockResponse())

		val connectivity = context.getSystemService(ConnectivityManager::class.java)
		// Exactly one network callback must be registered. Reporting the active network as lost
		// through it must make the client check the host again.
		shadowOf(connectivity).networkCallbacks.single().onLost(connectivity.activeNetwork!!)
		// Waits for the second request, because the first belonged to the pairing.
		waitUntil { server.requestCount == 2 }
		// The client checks the host again.
		server.takeRequest()
		assertEquals("HEAD", server.takeRequest().method)
	}

	@Test
	fun appClientFetchesTheLogicalHostThroughTheTunnel() {
		start()
		server.enqueue(MockResponse())
		runBlocking { transport.pair("kausway://invite/abc") }
		// Discards the pairing's HEAD request.
		server.takeRequest()
		server.enqueue(MockResponse().setBody("file contents"))

		// The OkHttpClient from TvApplication's module, carrying the transport's routing
		// interceptors.
		val client = GlobalContext.get().get<OkHttpClient>()
		client.newCall(Request.Builder().url(IrohTransport.ADDRESS + "files/a.txt?x=1").build()).execute().use {
			assertEquals("file contents", it.body!!.string())
			// The caller sees the ADDRESS-based URL, while the server receives the same path and
			// query.
			assertEquals("http://iroh.invalid/files/a.txt?x=1", it.request.url.toString())
		}
		assertEquals("/files/a.txt?x=1", server.takeRequest().path)
	}
}
