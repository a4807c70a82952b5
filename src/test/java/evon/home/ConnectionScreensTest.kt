package evon.home

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.EditText
import com.journeyapps.barcodescanner.CaptureActivity
import evon.home.helpers.PasswordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConnectionScreensTest {
    private inline fun <reified T : Activity> start(intent: Intent = Intent(app(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun launcher() = app().packageManager.getLaunchIntentForPackage(app().packageName)!!

    /** The screen [activity] opened last, or null. */
    private fun opened(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    private fun Intent.screen() = component!!.className

    private fun Intent.extras(vararg keys: String) = keys.map { extras!!.get(it) }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    private fun ManualLoginActivity.connect(address: String, user: String, password: String = "secret"): Intent? {
        field(R.id.editText_address).setText(address)
        field(R.id.editText_user).setText(user)
        field(R.id.editText_password).setText(password)
        click(R.id.button_connect)
        return opened(this)
    }

    @Test fun launcherOpensFirstStartOnceThenSelectionOrTheAutoLoginEngine() {
        assertEquals(MainActivity::class.java.name, launcher().screen())
        assertEquals(FirstStartActivity::class.java.name, opened(start<MainActivity>(launcher()))!!.screen())
        assertFalse(app().getSharedPreferences("evon_settings", 0).getBoolean("first_start", true))
        assertEquals(SelectConnectionActivity::class.java.name, opened(start<MainActivity>(launcher()))!!.screen())

        PasswordManager(app()).StoreEngine(home().apply { isRestored = true })
        app().getSharedPreferences("evon_settings", 0).edit().putBoolean("auto_login", true)
            .putString("auto_login_address", "127.0.0.1").putString("auto_login_user", "admin").commit()
        val web = opened(start<MainActivity>(launcher()))!!
        assertEquals(WebViewActivity::class.java.name, web.screen())
        assertEquals(listOf("127.0.0.1", "admin", "secret", true, true),
            web.extras("address", "user", "password", "isRestored", "isAutoLogin"))

        // WebViewActivity's logout comes back this way.
        val logout = Intent(app(), MainActivity::class.java).putExtra(MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY, false)
        assertEquals(SelectConnectionActivity::class.java.name, opened(start<MainActivity>(logout))!!.screen())
    }

    @Test fun firstStartImportsTheLegacyEnginesAndGoesOnToSelection() {
        val file = File(app().filesDir.parent, "app_xwalkcore/Default/Local Storage/file__0.localstorage")
        file.parentFile!!.mkdirs()
        val engines = """[
            {"ConnectionType":1,"Name":"Home","Settings":{"IP":"127.0.0.1","User":"admin","Password":"secret"}},
            {"ConnectionType":2,"Name":"Cloud","Settings":{"RelayID":"123456","User":"admin","Password":"secret"}},
            {"ConnectionType":3,"Name":"Office","Settings":{"IP":"127.0.0.4","RelayID":"654321","User":"admin","Password":"office"}},
            {"ConnectionType":1,"Name":"Broken","Settings":{"IP":"127.0.0.9","Password":"secret"}}]"""
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE ItemTable (key TEXT, value BLOB)")
            it.execSQL("INSERT INTO ItemTable VALUES ('engines', ?)", arrayOf(engines.toByteArray(Charsets.UTF_16LE)))
        }

        val first = start<FirstStartActivity>(opened(start<MainActivity>(launcher()))!!)
        val stored = PasswordManager(app()).GetEngines().sortedBy { it.address }
        assertEquals(listOf("123456", "127.0.0.1", "127.0.0.4", "654321"), stored.map { it.address })
        assertEquals(listOf("Cloud", "Home", "Office", "Office"), stored.map { it.name })
        assertEquals(listOf("secret", "secret", "office", "office"), stored.map { it.password })
        assertTrue(stored.all { it.isRestored && it.user == "admin" })
        assertEquals(listOf("123456", "654321"), stored.filter { it.isRelay }.map { it.address })

        first.click(R.id.button_start)
        assertEquals(SelectConnectionActivity::class.java.name, opened(first)!!.screen())
    }

    @Test fun selectionOpensSearchSavedSystemsAndTheRelayLogin() {
        val select = start<SelectConnectionActivity>()
        select.click(R.id.button_search)
        assertEquals(EngineSearchActivity::class.java.name, opened(select)!!.screen())
        select.click(R.id.button_saved)
        assertEquals(SavedSystemsActivity::class.java.name, opened(select)!!.screen())
        select.click(R.id.button_external)
        val external = opened(select)!!
        assertEquals(ManualLoginActivity::class.java.name, external.screen())
        assertTrue(external.getBooleanExtra("relayOnly", false))
    }

    @Test fun manualLoginTakesAQrCodeAndStartsTheWebView() {
        val login = start<ManualLoginActivity>()
        login.click(R.id.imageView_qr)
        val scan = shadowOf(login).nextStartedActivityForResult.intent
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "no json"))
        assertEquals(app().getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast())
        val code = """{"Address":"127.0.0.1","Username":"admin","Password":"secret"}"""
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        assertEquals("127.0.0.1", login.field(R.id.editText_address).text.toString())

        login.click(R.id.button_connect)
        val web = opened(login)!!
        assertEquals(WebViewActivity::class.java.name, web.screen())
        assertEquals(listOf("127.0.0.1", "admin", "secret", false, false, true, null, null),
            web.extras("address", "user", "password", "isRestored", "isAutoLogin", "storeEngineOnSuccess", "oldAddress", "oldUser"))
    }

    @Test fun qrIconOpensTheScannerScreen() {
        shadowOf(app()).checkActivities(true)
        val login = start<ManualLoginActivity>()
        login.click(R.id.imageView_qr)
        val scan = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, app().packageManager.resolveActivity(scan, 0)!!.activityInfo.name)
    }

    @Test fun manualLoginRefusesMissingInputAndTheWrongKindOfAddress() {
        fun refused(login: ManualLoginActivity, address: String, user: String, message: Int, onField: Boolean) {
            assertNull(login.connect(address, user))
            assertEquals(app().getString(message), ShadowToast.getTextOfLatestToast())
            assertEquals(if (onField) app().getString(message) else null, login.field(R.id.editText_address).error?.toString())
        }
        val lan = start<ManualLoginActivity>()
        refused(lan, "", "admin", R.string.invalid_address, true)
        refused(lan, "127.0.0.1", "", R.string.login_error_credentials, false)
        refused(lan, "123456", "admin", R.string.invalid_address, true)
        val relay = start<ManualLoginActivity>(Intent(app(), ManualLoginActivity::class.java).putExtra("relayOnly", true))
        refused(relay, "home", "admin", R.string.invalid_address_relay, true)
        assertEquals(listOf("123456", "admin"), relay.connect("123456", "admin")!!.extras("address", "user"))
    }

    @Test fun editingASavedEngineKeepsItRestoredOnlyWhileThePasswordIsUnchanged() {
        // The extras SavedSystemsActivity.onEditClicked sends.
        val edit = Intent(app(), ManualLoginActivity::class.java).putExtra("address", "127.0.0.1").putExtra("user", "admin")
            .putExtra("password", "secret").putExtra("isRestored", true).putExtra("relayOnly", false)
        val login = start<ManualLoginActivity>(edit)
        assertFalse(login.field(R.id.editText_address).isEnabled)
        assertEquals(listOf("guest", true, "127.0.0.1", "admin"),
            login.connect("127.0.0.1", "guest", "secret")!!.extras("user", "isRestored", "oldAddress", "oldUser"))
        assertEquals(false, login.connect("127.0.0.1", "guest", "changed")!!.getBooleanExtra("isRestored", true))
    }
}
