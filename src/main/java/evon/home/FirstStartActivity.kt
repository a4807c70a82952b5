/*
 * Shows the first-start screen, whose button opens SelectConnectionActivity, and hides a picture
 * on screens shorter than 800 dp. Before that, onCreate copies engine entries from a local-storage
 * SQLite file under the app's data directory into PasswordManager, if that file exists. Each
 * stored JSON string is parsed, and every entry yields a LAN model, a relay model or both, each
 * marked as restored. Failures are logged and never stop the screen from opening.
 */
package evon.home

import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import evon.home.helpers.PasswordManager
import evon.home.helpers.trace
import evon.home.models.EngineModel

import java.io.File
import java.io.IOError
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONObject

class FirstStartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_start)

        // Any failure inside is caught and logged, so the screen opens even when nothing can be
        // read.
        loadOldStorage()

        findViewById<Button>(R.id.button_start).setOnClickListener { startActivity(Intent(this, SelectConnectionActivity::class.java)) }
        checkScreenSize()

    }

    override
    fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputed here because a new configuration can change the screen height.
        checkScreenSize()
    }

    private fun checkScreenSize(){
        val metrics: DisplayMetrics = resources.displayMetrics
        // Converts pixels to dp: 1920 px at density 3.0 gives 640 dp, which is below 800, so the
        // picture is hidden.
        val dpHeight = metrics.heightPixels / metrics.density
        if(dpHeight < 800.0f){
            findViewById<ImageView>(R.id.imageView_family).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.imageView_family).visibility = View.VISIBLE
        }
    }

    private fun loadOldStorage() {
        val dataDir = filesDir.parent
        // Built from the parent of filesDir, which is the app's data directory, not from filesDir
        // itself.
        val localStorageFile = File(File(dataDir), "app_xwalkcore/Default/Local Storage/file__0.localstorage")
        if (localStorageFile.exists()) {
            var database: SQLiteDatabase? = null
            var cursor: Cursor? = null
            try {
                database = SQLiteDatabase.openDatabase(localStorageFile.path, null, SQLiteDatabase.OPEN_READONLY)
                // Only rows whose key is 'engines' are read, and each row's value column holds the
                // stored text.
                cursor = database.rawQuery("SELECT value FROM ItemTable WHERE [key]='engines'", null)

                // With no rows, moveToFirst leaves the cursor after the last row, so the loop body
                // never runs.
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {

                    // The Cursor is now set to the right position
                    val itemValue = String(cursor.getBlob(0), Charset.forName("UTF-16LE"))
                    trace.debug("LocalStorage", "Item Value: " + itemValue)
                    // The blob was read as UTF-16LE text and is passed on to be parsed as a JSON
                    // array.
                    extractOldEnginesFromString(itemValue)

                    cursor.moveToNext()
                }
            } catch (ioError: IOError) {
                trace.error("LocalStorage", "IO error on getting data from previous version" + ioError)
            } catch (sqlException: SQLiteException) {
                trace.error("LocalStorage", "SQLite error" + sqlException)
            } catch (e: Exception) {
                trace.error("LocalStorage", "Error" + e)
            } finally {
                // Runs whether or not reading succeeded; either may still be null if opening or
                // the query failed.
                cursor?.close()
                database?.close()
            }
        }
    }

    private fun extractOldEnginesFromString(enginesString: String) {
        try {
            val passwordManager = PasswordManager(this)
            val engines = JSONArray(enginesString)
            // The range is empty when the array has no entries, and then nothing is stored.
            for (engineIndex in 0..(engines.length() - 1)) {
                // A per-entry try: a missing key or wrong type in one entry skips only that entry.
                try {
                    val engine: JSONObject = engines.getJSONObject(engineIndex)
                    val connectionType = engine.getInt("ConnectionType")
                    val name = engine.getString("Name")
                    val settings: JSONObject = engine.getJSONObject("Settings")

                    var ip: String? = null
                    var relay: String? = null

                    // Any other ConnectionType leaves both null, so nothing is stored for that
                    // entry.
                    when (connectionType) {
                        1 -> ip = settings.getString("IP")
                        2 -> relay = settings.getString("RelayID")
                        3 -> {
                            ip = settings.getString("IP")
                            relay = settings.getString("RelayID")
                        }
                    }

                    // Read for every type, so an entry missing either key is skipped by the catch
                    // below.
                    val username = settings.getString("User")
                    val password = settings.getString("Password")
                    // A type-3 engine is stored twice, once under its IP as a LAN entry and once
                    // under its relay ID as a relay entry. Empty addresses are skipped.
                    if (ip != null && ip != "") {
                        val ipModel = EngineModel(name, ip, username, password, false, null)
                        ipModel.isRestored = true
                        passwordManager.StoreEngine(ipModel)
                    }
                    if (relay != null && relay != "") {
                        val relayModel = EngineModel(name, relay, username, password, true, null)
                        relayModel.isRestored = true
                        passwordManager.StoreEngine(relayModel)
                    }
                } catch (e: Exception) {
                    trace.error("RestoreEngines", "Unable to restore old engines! " + e)
                }
            }
        } catch (e: Exception) {
            // Reached when the text does not parse as a JSON array.
            trace.error("RestoreEngines", "Unable to restore old engines!" + e)
        }
    }
}
