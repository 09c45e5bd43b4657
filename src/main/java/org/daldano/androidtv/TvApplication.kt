/*
 * Starts Koin once per process with three singletons: UserPreferences, IrohTransport and an
 * OkHttpClient built from that transport's two interceptors. Every activity that injects one of
 * them gets the same instance, so the client shares the transport's pairing state.
 */
package org.daldano.androidtv

import android.app.Application
import okhttp3.OkHttpClient
import org.daldano.androidtv.iroh.IrohTransport
import org.daldano.androidtv.preference.UserPreferences
import org.koin.core.context.startKoin
import org.koin.dsl.module

class TvApplication : Application() {
	override fun onCreate() {
		super.onCreate()
		startKoin {
			modules(module {
				single { UserPreferences(this@TvApplication) }
				single { IrohTransport(this@TvApplication) }
				// Routing is an application interceptor; redirects are mapped on the network side,
				// where the routing tag is visible.
				single {
					val transport = get<IrohTransport>()
					OkHttpClient.Builder()
						.addInterceptor(transport.interceptor())
						.addNetworkInterceptor(transport.redirectInterceptor())
						.build()
				}
			})
		}
	}
}
