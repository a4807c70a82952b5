package evon.home

import evon.home.helpers.LoginHandler
import evon.home.helpers.OnLoginSucceeded
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LoginHandlerTest {
    private var standIn: EngineStandIn? = null
    private var held: ServerSocket? = null
    /** Each callback as (error, url). */
    private val results = ArrayList<Pair<Exception?, String?>>()
    private val recorder = object : OnLoginSucceeded {
        override fun onLoginSucceeded(error: Exception?, token: String?, cookieExpires: String?, engineName: String?,
                                      language: String?, serial: String?, https: Boolean?, url: String?) {
            results.add(error to url)
        }
    }

    @After fun stop() { standIn?.stop(); held?.close() }

    /** Logs in with relay id 123456 while the given relays run and relay-legacy.example optionally hangs. */
    private fun relayLogin(vararg relays: String, legacyHangs: Boolean = false) {
        standIn = startStandIn(*relays)
        // Connections queue unanswered until the socket closes, which resets them.
        if (legacyHangs) held = ServerSocket(443, 5, InetAddress.getByName("relay-legacy.example"))
        LoginHandler(app(), recorder).login("123456", "admin", "secret", false, false)
    }

    /** Gives a late second answer time to arrive. */
    private fun settle() = runCatching { waitFor(1500) { results.size > 1 } }

    @Test fun bothRelaysUpGiveExactlyOneSuccess() {
        relayLogin(*RELAYS)
        waitFor { results.isNotEmpty() }
        settle()
        assertEquals(1, results.size)
        assertNull(results[0].first)
    }

    @Test fun legacyRelayAloneLogsIn() {
        relayLogin("relay-legacy.example")
        waitFor { results.isNotEmpty() }
        settle()
        assertEquals(listOf(null to "https://relay-legacy.example"), results)
    }

    @Test fun errorComesOnceAndOnlyAfterBothRelaysFailed() {
        relayLogin(legacyHangs = true)
        settle()
        assertTrue(results.isEmpty())
        held!!.close()
        waitFor { results.isNotEmpty() }
        settle()
        assertEquals(1, results.size)
        assertNotNull(results[0].first)
    }

    @Test fun lateFailureAfterSuccessIsIgnored() {
        relayLogin("relay.example", legacyHangs = true)
        waitFor { results.isNotEmpty() }
        held!!.close()
        settle()
        assertEquals(listOf(null to "https://relay.example"), results)
    }
}
