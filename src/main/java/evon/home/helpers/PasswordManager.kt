/*
 * Keeps engine logins and a single SIP account in two private SharedPreferences files, with each
 * entry stored as a JSON string encrypted by Cryptography. Stores build the JSON by hand from
 * quoted fields and write synchronously with commit. Reads decrypt the entry and parse it back
 * into an EngineModel or a SipAccount. Engine entries are found by address and user, while a
 * lookup by serial decrypts every stored engine.
 */
package evon.home.helpers

import android.content.Context
import evon.home.models.EngineModel
import evon.home.models.SipAccount
import org.json.JSONObject

const val ENGINES_KEY = "evon_engines"

const val SIP_KEY = "sip_account"

class PasswordManager (val context: Context) {
    val cryptography = Cryptography(context)

    // Engines are stored encrypted under the key "<address>_<user>".
    fun StoreEngine(engine: EngineModel) {
        try {
            val serialEn = if (engine.serial != null) JSONObject.quote(engine.serial) else null
            // trimMargin strips the indentation up to each |, and the newlines that remain are
            // ignored by JSON parsing. A null serial is written as a JSON null, as in
            // "serial":null, and getModelByString reads it back as null.
            val engineString = ("{\"name\":${JSONObject.quote(engine.name)},\n" +
                    "            |\"address\":${JSONObject.quote(engine.address)},\"user\":${JSONObject.quote(engine.user)}," +
                    "\"password\":${JSONObject.quote(engine.password)},\n            |\"isRestored\":${engine.isRestored},\"isRelay\":${engine.isRelay},\"serial\":$serialEn}").trimMargin()
            val encryptedEngine = cryptography.encryptData(engineString)

            val editor = context.getSharedPreferences(
                ENGINES_KEY,
                Context.MODE_PRIVATE
            ).edit()
            // Storing an engine with the same address and user replaces the earlier entry.
            editor.putString("${engine.address}_${engine.user}", encryptedEngine)
            editor.commit()
        }
        catch (e: Exception) {
            trace.error("PasswordManager", "Unable to store engine. $e")
        }
    }

    fun GetEngines(): ArrayList<EngineModel> {
        val engines = ArrayList<EngineModel>()
        val enginesDict = context.getSharedPreferences(
            ENGINES_KEY,
            Context.MODE_PRIVATE
        ).all

        // Each entry is decrypted separately. An entry that fails to decrypt or parse is logged
        // and skipped, so the others still load.
        for (engine in enginesDict) {
            try {
                val engineString = cryptography.decryptData(engine.value as String)!!
                engines.add(getModelByString(engineString))
            } catch (e: Exception) {
                trace.error("PasswordManager", "Unable to encrypt engine ${engine.key}")
            }
        }
        return engines
    }

    private fun getModelByString(engineString: String): EngineModel {
        val engineJson = JSONObject(engineString)
        val name = engineJson.getString("name")
        val address = engineJson.getString("address")
        val user = engineJson.getString("user")
        val password =
            engineJson.getString("password")

        // isNull keeps a JSON null as a Kotlin null instead of turning it into a string.
        val serial = if (engineJson.isNull("serial")) null else engineJson.getString("serial")

        // Older entries have no "isRelay"; derive it from the address.
        val isRelay = try {
            engineJson.getBoolean("isRelay")
        } catch (e: Exception) {
            isRelay(address)
        }

        // Entries without isRestored default to false.
        val isRestored = try {
            engineJson.getBoolean("isRestored")
        } catch (e: Exception) {
            false
        }

        val engineModel = EngineModel(name, address, user, password, isRelay, serial)
        engineModel.isRestored = isRestored
        return engineModel
    }

    fun GetEngine(address: String, user: String): EngineModel? {
        val engines = context.getSharedPreferences(
            ENGINES_KEY,
            Context.MODE_PRIVATE
        )
        // Unlike GetEngines, this does not catch a failed decrypt or parse, so the error reaches
        // the caller.
        return if (engines.contains("${address}_$user")) {
            val engineString = engines.getString("${address}_$user", "")
            val engineJson = cryptography.decryptData(engineString)
            getModelByString(engineJson!!)
        } else null
    }

    fun hasEngine(serial: String): Boolean {
        // Decrypts and parses every stored engine on each call.
        return GetEngines().any { it.serial == serial }
    }


    fun GetPassword(address: String, user: String): String? {
        val engines = context.getSharedPreferences(
            ENGINES_KEY,
            Context.MODE_PRIVATE
        )
        return if (engines.contains("${address}_$user")) {
            val engine = engines.getString("${address}_$user", "")
            val engineData = cryptography.decryptData(engine)
            val engineJson = JSONObject(engineData)
            engineJson.getString("password")
        } else null
    }

    fun RemoveEngine(engine: EngineModel)
    {
        RemoveEngine(engine.address, engine.user)
    }

    fun RemoveEngine(address: String, user: String) {
        val editor = context.getSharedPreferences(
            ENGINES_KEY,
            Context.MODE_PRIVATE
        ).edit()
        editor.remove("${address}_$user")
        editor.commit()
    }

    fun StoreSIPAccount(account: SipAccount) {
        try {
            val sipAccountString = ("{\"Username\":${JSONObject.quote(account.username)},\n" +
                    "                        |\"AuthName\":${JSONObject.quote(account.authName)},\"Password\":${JSONObject.quote(account.password)}," +
                    "\n                        |\"Userdomain\":${JSONObject.quote(account.userdomain)},\"Server\":${JSONObject.quote(account.server)},\n                        |\"Port\":${account.port}}").trimMargin()
            val encryptedSipAccount = cryptography.encryptData(sipAccountString)

            val editor = context.getSharedPreferences(
                SIP_KEY, Context.MODE_PRIVATE).edit()
            // There is only one SIP slot, so each store replaces the previous account.
            editor.putString("default", encryptedSipAccount)
            editor.commit()
        }
        catch (e: Exception) {
            trace.error("PasswordManager", "Unable to store sip account. $e")
        }
    }

    fun GetSIPAccount(): SipAccount? {
        val accounts = context.getSharedPreferences(
            SIP_KEY, Context.MODE_PRIVATE)
        return if (accounts.contains("default")) {
            val account = accounts.getString("default", "")
            val accountData = cryptography.decryptData(account)
            // If decryption returns null, the non-null assertion throws here.
            getSipAccountByString(accountData!!)
        } else null
    }

    private fun getSipAccountByString(accountString: String): SipAccount {
        val accountJson = JSONObject(accountString)
        val username = accountJson.getString("Username")
        val authName = accountJson.getString("AuthName")
        val password = accountJson.getString("Password")
        val userDomain = accountJson.getString("Userdomain")
        val server = accountJson.getString("Server")
        // StoreSIPAccount writes Port unquoted, so it reads back as an int.
        val port = accountJson.getInt("Port")
        return SipAccount(username, authName, password, userDomain, server, port)
    }
}
