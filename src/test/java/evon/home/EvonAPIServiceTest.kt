package evon.home

import evon.home.helpers.APIInstanceDescription
import evon.home.helpers.EvonAPIService
import evon.home.helpers.PasswordManager
import evon.stubs.EngineStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EvonAPIServiceTest {
    private lateinit var standIn: EngineStandIn

    @Before fun start() { standIn = startStandIn() }
    @After fun stop() { standIn.stop() }

    private fun initialized(api: EvonAPIService): Exception? {
        var result: Result<Exception?>? = null
        api.initialize { result = Result.success(it) }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    @Test fun callsMethodsReadsPropertiesImagesAndInstances() {
        val api = EvonAPIService("127.0.0.1", "admin", "secret", isRestored = false, timeout = 5000)
        assertNull(initialized(api))

        var called: Exception? = Exception("not called")
        api.callMethod("Light1", "SwitchOn") { error, _ -> called = error }
        waitFor { called == null }
        assertEquals(listOf("SN-1001 Light1.SwitchOn"), standIn.calls)

        var property: String? = null
        api.get("instances/Cam1/Image") { _, bytes -> property = String(bytes!!) }
        waitFor { property != null }
        assertTrue(property!!.contains("\"data\":\"/images/live.png\""))

        var image: ByteArray? = null
        api.get("/images/door.png", false) { _, bytes -> image = bytes }
        waitFor { image != null }
        assertArrayEquals(File("stubs/engine/images/door.png").readBytes(), image)

        var scenes: Array<APIInstanceDescription>? = null
        api.getInstances("System.SceneApp") { _, instances -> scenes = instances }
        waitFor { scenes != null }
        assertEquals(listOf("System.SceneApp", "SceneApp1", "SceneApp2", "SceneApp3"), scenes!!.map { it.ID })
        assertEquals("Morning", scenes!![1].name)
    }

    @Test fun unknownInstanceOrMethodIsAnError() {
        val api = EvonAPIService("127.0.0.1", "admin", "secret")
        assertNull(initialized(api))
        val errors = ArrayList<Exception?>()
        api.callMethod("Nothing", "Execute") { error, _ -> errors.add(error) }
        api.callMethod("Light1", "Explode") { error, _ -> errors.add(error) }
        waitFor { errors.size == 2 }
        assertTrue(errors.all { it != null })
        assertTrue(standIn.calls.isEmpty())
    }

    @Test fun wrongPasswordFailsToInitialize() {
        assertTrue(initialized(EvonAPIService("127.0.0.1", "admin", "wrong")) is IllegalAccessException)
    }

    @Test fun serialUsesTheSavedEngineOrFails() {
        assertNotNull(initialized(EvonAPIService("SN-1001", app())))
        PasswordManager(app()).StoreEngine(homeRelay())
        val api = EvonAPIService("SN-1001", app())
        assertNull(initialized(api))
        var done = false
        api.callMethod("SceneApp1", "Execute") { error, _ -> done = error == null }
        waitFor { done }
        assertEquals(listOf("SN-1001 SceneApp1.Execute"), standIn.calls)
    }
}
