/*
 * A JUnit rule that gives each test its own MockWebServer on a fresh port. It publishes the server
 * as host:port in kausway.stub.host before the test body runs. after() clears the property before
 * shutting the server down, then stops Koin.
 */
package io.github.privafen.kausway

import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin

/**
 * A server on this machine that the Kausway stand-in's setting points at for one test. Stops Koin
 * afterwards, since each Robolectric test's application starts it anew.
 */
class StubHost : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        server.start()
        System.setProperty("kausway.stub.host", "${server.hostName}:${server.port}")
    }

    override fun after() {
        System.clearProperty("kausway.stub.host")
        server.shutdown()
        stopKoin()
    }
}
