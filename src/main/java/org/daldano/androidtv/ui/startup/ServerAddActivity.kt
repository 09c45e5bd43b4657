/*
 * Builds the view-based launcher screen and turns its input into a single HTTP check. submit
 * resolves the address, pairing first if needed. connect then requests it through the shared
 * OkHttpClient on the IO dispatcher, and only a successful response opens SettingsActivity. Both
 * pairing and the saved pairing resolve to IrohTransport.ADDRESS, which that client's interceptors
 * route through the transport.
 */
package org.daldano.androidtv.ui.startup

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.daldano.androidtv.BuildConfig
import org.daldano.androidtv.R
import org.daldano.androidtv.databinding.FragmentServerAddBinding
import org.daldano.androidtv.iroh.IrohTransport
import org.daldano.androidtv.ui.settings.SettingsActivity
import org.koin.java.KoinJavaComponent.inject

/**
 * The launcher screen: connects to a server address, or pairs with an invitation first.
 */
class ServerAddActivity : ComponentActivity() {
	/**
	 * Lazy Koin lookups resolved on first use, which need the Koin context that TvApplication
	 * starts.
	 */
	private val transport by inject<IrohTransport>(IrohTransport::class.java)
	private val httpClient by inject<OkHttpClient>(OkHttpClient::class.java)
	private lateinit var binding: FragmentServerAddBinding

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = FragmentServerAddBinding.inflate(layoutInflater)
		setContentView(binding.root)

		binding.irohBuildIdentity.text = getString(
			R.string.iroh_build_identity,
			BuildConfig.IROH_SOURCE_REVISION,
			BuildConfig.KAUSWAY_SDK_VERSION,
		)
		// Checked once, in onCreate, so a pairing that is saved or forgotten later only changes
		// this on the next start.
		binding.irohResume.visibility = if (transport.hasSavedPairing) View.VISIBLE else View.GONE
		binding.irohResume.setOnClickListener { submit { IrohTransport.ADDRESS } }
		binding.confirm.setOnClickListener {
			val address = binding.address.text.toString().trim()
			// The input is trimmed first, so text made only of spaces shows this message and no
			// request is made.
			if (address.isBlank()) binding.error.setText(R.string.lbl_valid_server_address)
			else submit {
				if (IrohTransport.isPairingInput(address)) {
					transport.pair(address)
					IrohTransport.ADDRESS
				} else address
			}
		}
	}

	// Any failure, of pairing or of connecting, shows its message and leaves the screen as it was.
	private fun submit(address: suspend () -> String) {
		// Cleared before each attempt, so any message shown afterwards belongs to this attempt.
		binding.error.text = null
		// lifecycleScope runs on the main thread, so the address lambda and the error update need
		// no dispatcher switch. Pairing runs inside the same try, so its failures are shown the
		// same way as connect failures.
		lifecycleScope.launch {
			try {
				connect(address())
				startActivity(Intent(this@ServerAddActivity, SettingsActivity::class.java))
			} catch (e: Exception) {
				binding.error.text = e.message ?: e.toString()
			}
		}
	}

	/**
	 * Only the status matters: use closes the response without reading the body. Any code outside
	 * 200 to 299 becomes an IOException, for example "Server answered 503", which submit shows.
	 */
	private suspend fun connect(address: String) = withContext(Dispatchers.IO) {
		httpClient.newCall(Request.Builder().url(address).build()).execute().use { response ->
			if (!response.isSuccessful) throw IOException("Server answered ${response.code}")
		}
	}
}
