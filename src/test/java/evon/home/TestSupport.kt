package evon.home

import android.app.Application
import android.os.Looper
import evon.home.models.EngineModel
import evon.stubs.EngineStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val ENGINES_FILE = "stubs/engine/engines.json"
val RELAYS = arrayOf("relay.example", "relay-legacy.example")

/** The stand-in engine "Home" on its LAN address, through the relay, and the stand-in "Office". */
fun home() = EngineModel("Home", "127.0.0.1", "admin", "secret", false, "SN-1001")
fun homeRelay() = EngineModel("Home", "123456", "admin", "secret", true, "SN-1001")
fun office() = EngineModel("Office", "127.0.0.4", "admin", "office", false, "SN-2002")

/** No server listens on this loopback address. */
fun unreachable() = EngineModel("Gone", "127.0.0.9", "admin", "secret", false, "SN-9009")

fun app(): Application = RuntimeEnvironment.getApplication()

fun startStandIn(vararg relays: String = RELAYS): EngineStandIn = EngineStandIn.start(ENGINES_FILE, *relays)

/** Runs the main looper until [condition] holds; the app's HTTP answers arrive there. */
fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
