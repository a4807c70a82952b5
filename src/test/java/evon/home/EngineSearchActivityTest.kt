package evon.home

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineSearchActivityTest.Nsd::class])
class EngineSearchActivityTest {
    /** Stands in for the device's DNS-SD: records the search and resolves the names in [hosts], failing the rest. */
    @Implements(NsdManager::class)
    class Nsd {
        companion object {
            val types = ArrayList<String>()
            var discovery: NsdManager.DiscoveryListener? = null
            val hosts = mapOf("Home" to byteArrayOf(127, 0, 0, 1), "Office" to byteArrayOf(127, 0, 0, 4))
        }

        @Implementation
        fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
            types.add(serviceType)
            discovery = listener
        }

        @Implementation
        fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {}

        @Implementation
        fun resolveService(service: NsdServiceInfo, listener: NsdManager.ResolveListener) {
            val host = hosts[service.serviceName]
            if (host == null) return listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR)
            service.host = InetAddress.getByAddress(host)
            listener.onServiceResolved(service)
        }
    }

    @Before fun reset() { Nsd.types.clear(); Nsd.discovery = null }

    private fun found(name: String) =
        Nsd.discovery!!.onServiceFound(NsdServiceInfo().apply { serviceName = name; serviceType = "_elocs._tcp." })

    private fun rows(search: EngineSearchActivity): List<View> {
        val list = search.findViewById<RecyclerView>(R.id.engine_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun open() = Robolectric.buildActivity(EngineSearchActivity::class.java).setup().get()
        .also { while (shadowOf(it).nextStartedActivity != null) Unit }

    @Test fun listsEachFoundEngineOnceAndOpensTheLoginForTheTappedOne() {
        val search = open()
        assertEquals(listOf("_elocs._tcp"), Nsd.types)
        found("Home")
        found("Office")
        found("Home")
        val rows = rows(search)
        assertEquals(listOf("Home 127.0.0.1", "Office 127.0.0.4"), rows.map { it.text(R.id.textView_title) + " " + it.text(R.id.textView_room) })

        rows[1].performClick()
        val login = shadowOf(search).nextStartedActivity
        assertEquals(ManualLoginActivity::class.java.name, login.component!!.className)
        assertEquals("127.0.0.4", login.getStringExtra("address"))
    }

    @Test fun aServiceThatFailsToResolveDoesNotStopTheOthers() {
        val search = open()
        found("Vanished")
        found("Office")
        assertEquals(listOf("Office"), rows(search).map { it.text(R.id.textView_title) })
    }
}
