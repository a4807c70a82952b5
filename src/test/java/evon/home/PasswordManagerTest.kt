package evon.home

import android.content.Context
import evon.home.helpers.Cryptography
import evon.home.helpers.ENGINES_KEY
import evon.home.helpers.PasswordManager
import evon.home.helpers.SIP_KEY
import evon.home.models.EngineModel
import evon.home.models.SipAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordManagerTest {
    private fun EngineModel.fields() = listOf(name, address, user, password, isRelay, serial, isRestored)
    private fun SipAccount.fields() = listOf(username, authName, password, userdomain, server, port)
    private fun raw(file: String, key: String) = app().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null)!!

    @Test fun storesEngineAndSipAccountEncryptedReadsThemBackAndRemoves() {
        val engine = homeRelay().apply { isRestored = true }
        val sip = SipAccount("door", "auth", "sip-secret", "home.local", "10.0.0.5", 5060)
        PasswordManager(app()).run { StoreEngine(engine); StoreSIPAccount(sip) }
        for (text in listOf(raw(ENGINES_KEY, "123456_admin"), raw(SIP_KEY, "default"))) {
            assertFalse(text, text.contains("secret") || text.contains("{"))
        }

        val manager = PasswordManager(app())
        assertEquals(listOf(engine.fields()), manager.GetEngines().map { it.fields() })
        assertEquals(engine.fields(), manager.GetEngine("123456", "admin")!!.fields())
        assertEquals("secret", manager.GetPassword("123456", "admin"))
        assertEquals(sip.fields(), manager.GetSIPAccount()!!.fields())

        manager.RemoveEngine(engine)
        assertTrue(manager.GetEngines().isEmpty())
        assertNull(manager.GetEngine("123456", "admin"))
    }

    @Test fun missingFieldsGetDefaultsAndRelayFromTheAddress() {
        val prefs = app().getSharedPreferences(ENGINES_KEY, Context.MODE_PRIVATE).edit()
        for (address in listOf("654321", "127.0.0.4")) {
            val json = "{\"name\":\"Office\",\"address\":\"$address\",\"user\":\"admin\",\"password\":\"office\"}"
            prefs.putString("${address}_admin", Cryptography(app()).encryptData(json))
        }
        prefs.commit()
        val manager = PasswordManager(app())
        assertEquals(listOf("Office", "654321", "admin", "office", true, null, false), manager.GetEngine("654321", "admin")!!.fields())
        assertFalse(manager.GetEngine("127.0.0.4", "admin")!!.isRelay)

        // Restored engines are saved without a serial; it must read back as none, not "null".
        manager.StoreEngine(EngineModel("Old", "127.0.0.5", "admin", "pw", false, null))
        assertNull(manager.GetEngine("127.0.0.5", "admin")!!.serial)
    }
}
