/*
 * Wraps a KauswayClient that is created on first use, behind a mutex so pairing, forgetting and
 * proxy startup run one at a time. The OkHttp interceptors built by IrohHttpRouting get the proxy
 * URL by blocking on proxy(). Once the client exists, default-network changes are passed to it on
 * a background scope.
 */
package org.daldano.androidtv.iroh

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.github.privafen.kausway.KauswayClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

class IrohTransport(private val context: Context) {
	private val mutex = Mutex()
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private var client: KauswayClient? = null
	/**
	 * The routing callback blocks its calling thread until the mutex-guarded proxy() returns.
	 */
	private val routing = IrohHttpRouting { runBlocking(Dispatchers.IO) { proxy() } }

	/**
	 * Only checks that the file exists; its contents are not read.
	 */
	val hasSavedPairing: Boolean get() = context.noBackupFilesDir.resolve("kausway-client/host.json").isFile

	private suspend fun client(): KauswayClient {
		// Every caller holds the mutex, so only one client is created and only one network
		// callback is registered.
		client?.let { return it }
		val created = KauswayClient.initialize(context.applicationContext)
		client = created

		val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
		connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
			override fun onAvailable(network: Network) = changed()
			override fun onLost(network: Network) = changed()
			private fun changed() {
				scope.launch {
					// Failures are caught and dropped, so one failed notification does not end the
					// scope.
					runCatching { created.notifyNetworkChange() }
				}
			}
		})
		return created
	}

	suspend fun pair(invite: String): Unit = mutex.withLock {
		// Whitespace around typed or pasted invites is trimmed before pairing.
		client().pair(invite.trim())
	}

	suspend fun forget(): Unit = mutex.withLock {
		client().forgetPairing()
	}

	internal suspend fun proxy(): HttpUrl = mutex.withLock {
		client().startProxy().proxyUrl.toHttpUrl()
	}

	fun interceptor(
		media: Boolean = false,
		active: () -> Boolean = { false },
	): Interceptor = routing.interceptor(media, active)

	fun redirectInterceptor(): Interceptor = routing.redirectInterceptor()

	companion object {
		const val ADDRESS = "http://iroh.invalid/"
		private const val MAX_CODE_INPUT_LENGTH = 64
		private val compactShortCodeCandidate = Regex("K1[0-9A-Z]*", RegexOption.IGNORE_CASE)

		fun isPairingInput(address: String): Boolean {
			val trimmed = address.trim()
			if (trimmed.startsWith("kausway://invite/", ignoreCase = true)) return true
			if (trimmed.startsWith("K1-", ignoreCase = true) || trimmed.startsWith("K1 ", ignoreCase = true)) return true

			// Codes may be entered without separators; bound absurd input before
			// allocating a normalized copy.
			if (trimmed.length > MAX_CODE_INPUT_LENGTH) return false
			// For example, "k1ab-cd" becomes "k1ab", which matches as a whole string because case
			// is ignored.
			return compactShortCodeCandidate.matches(trimmed.replace(" ", "").replace("-", ""))
		}
	}
}
