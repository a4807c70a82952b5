/*
 * Collects an address, user name and password, checks them, and passes them to WebViewActivity.
 * Callers can prefill each field through intent extras. A supplied address is locked, and the
 * prefilled user and password are kept as old values. The "relayOnly" extra switches the form to a
 * six-digit numeric engine-id entry and hides the QR button. Otherwise a ZXing QR scan can fill
 * the fields from JSON through onActivityResult. login() reads the fields again on each attempt,
 * rejects empty values or an address whose relay-ness does not match the mode, and then starts the
 * web view with the old values attached.
 */
package evon.home

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.zxing.integration.android.IntentIntegrator
import evon.home.helpers.PasswordManager
import evon.home.helpers.isRelay
import org.json.JSONObject

/**
 * The manual login activity is used when the user performs a manual login (with credentials).
 */
class ManualLoginActivity : AppCompatActivity() {

    /**
     * address, user and password hold the trimmed field values from the last login() call.
     */
    private var address: String? = null
    /**
     * The old values are the prefilled intent extras; WebViewActivity receives oldAddress and
     * oldUser, and oldPassword decides whether isRestored survives.
     */
    private var oldAddress: String? = null
    private var oldUser: String? = null
    private var oldPassword: String? = null
    private var user: String? = null
    private var password: String? = null
    private var qrScan: IntentIntegrator? = null
    private var passwordManager: PasswordManager? = null
    /**
     * Set once from the intent in onCreate; it drives both the form layout and the relay check in
     * login().
     */
    private var relayOnly: Boolean = false;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_login)

        passwordManager = PasswordManager(this)

        findViewById<Toolbar>(R.id.toolbar_man).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_man).setNavigationOnClickListener { finish() }
        relayOnly = intent.getBooleanExtra("relayOnly", false)
        if (relayOnly) {
            findViewById<TextView>(R.id.header).text = getString(R.string.external_header)

            findViewById<TextView>(R.id.textView_login_text).text = getString(R.string.external_info)
            findViewById<EditText>(R.id.editText_address).hint = getString(R.string.engine_id)

            findViewById<ImageView>(R.id.imageView_qr).visibility = View.INVISIBLE

            // Limits relay input to six characters and opens a numeric keyboard, matching the
            // engine-id hint.
            findViewById<EditText>(R.id.editText_address).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
            findViewById<EditText>(R.id.editText_address).inputType = InputType.TYPE_CLASS_NUMBER
        }
        val address = intent.getStringExtra("address")
        if (address != null) {
            oldAddress = address
            findViewById<EditText>(R.id.editText_address).setText(address)
            // A prefilled address cannot be edited, and onActivityResult skips the QR "Address"
            // value while the field is disabled.
            findViewById<EditText>(R.id.editText_address).setEnabled(false)
        }
        val user = intent.getStringExtra("user")
        if (user != null) {
            oldUser = user
            findViewById<EditText>(R.id.editText_user).setText(user)
        }
        val password = intent.getStringExtra("password")
        if (password != null) {
            oldPassword = password
            findViewById<EditText>(R.id.editText_password).setText(password)
        }
        // Read once here and captured by both login triggers below; login() may still downgrade it
        // to false.
        val isRestored = intent.getBooleanExtra("isRestored", false)
        // Turns off StrictMode detection for the main thread, so disk or network work there is no
        // longer flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        qrScan = IntentIntegrator(this)
        qrScan!!.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)


        findViewById<ImageView>(R.id.imageView_qr).setOnClickListener {
            qrScan!!.initiateScan()
        }

        findViewById<EditText>(R.id.editText_address).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Any edit removes the error marker that login() set on this field.
            override fun afterTextChanged(p0: Editable?) {
                findViewById<EditText>(R.id.editText_address).error = null
            }
        })
        findViewById<EditText>(R.id.editText_password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                findViewById<EditText>(R.id.editText_password).error = null
            }
        })

        // Every editor action on the password field, whatever its actionId, starts a login, and
        // returning true consumes the event.
        findViewById<EditText>(R.id.editText_password).setOnEditorActionListener { v, actionId, event ->
            login(isRestored)
            true
        }
        findViewById<Button>(R.id.button_connect).setOnClickListener {
            login(isRestored)
        }

        checkScreenSize()
    }

    /**
     * Checks run in order and stop at the first failure: empty address, empty user, then a
     * mismatch between relay mode and the address; only input that passes all of them reaches
     * WebViewActivity.
     */
    private fun login (isRestored: Boolean) {
        address = findViewById<EditText>(R.id.editText_address).text.toString().trim()
        user = findViewById<EditText>(R.id.editText_user).text.toString().trim()
        password = findViewById<EditText>(R.id.editText_password).text.toString().trim()

        // Old error markers are cleared first, so only the check that fails on this attempt shows
        // one.
        findViewById<EditText>(R.id.editText_user).error = null
        findViewById<EditText>(R.id.editText_address).error = null

        // Because of the trim above, an address of only spaces counts as empty here.
        if (address == null || address == "") {
            val errorMessage = if (relayOnly) getString(R.string.invalid_address_relay) else getString(R.string.invalid_address)
            findViewById<EditText>(R.id.editText_address).error = errorMessage
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        if (user == null || user == "") {
            Toast.makeText(this, getString(R.string.login_error_credentials), Toast.LENGTH_SHORT).show()
            return
        }

        //check if address corresponds to relay
        val isAddressRelay = isRelay(address!!)

        // In relay mode only relay addresses pass, and in normal mode only non-relay ones; each
        // branch shows the message for its own mode.
        if (relayOnly && !isAddressRelay) {
            val errorMessage = getString(R.string.invalid_address_relay)
            findViewById<EditText>(R.id.editText_address).error = errorMessage
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }
        if (!relayOnly && isAddressRelay) {
            val errorMessage = getString(R.string.invalid_address)
            findViewById<EditText>(R.id.editText_address).error = errorMessage
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }

        var isRestoredMutable = isRestored
        // Example: if the password prefilled as "abc" is sent unchanged, the caller's isRestored
        // flag passes on; after any edit, even one that trimming undoes, isRestored becomes false.
        if (password != oldPassword) isRestoredMutable = false

        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("address", address)
        intent.putExtra("user", user)
        intent.putExtra("password", password)
        intent.putExtra("isRestored", isRestoredMutable)
        intent.putExtra("isAutoLogin", false)
        // Asks WebViewActivity to save the engine once the login succeeds; the old address and
        // user let it match the entry being edited.
        intent.putExtra("storeEngineOnSuccess", true)
        intent.putExtra("oldAddress", oldAddress)
        intent.putExtra("oldUser", oldUser)
        startActivity(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkScreenSize()
    }

    private fun checkScreenSize() {
        val metrics = this.resources.displayMetrics
        // Converts the screen height to dp; for example 1920 px at density 3.0 gives 640 dp, which
        // hides the login text.
        val heightDp = metrics.heightPixels / metrics.density

        if (heightDp < 800.0f) {
            findViewById<TextView>(R.id.textView_login_text).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textView_login_text).visibility = View.VISIBLE
        }
    }

    /**
     * parseActivityResult returns null for results that do not belong to the ZXing scan, and the
     * early return ignores them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parse QR code result
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return

        // Null contents means the scan produced no code, for example because the user cancelled
        // it.
        if (result.contents == null) {
            Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show()
        } else {
            try {
                // The QR code holds JSON with optional "Address", "Username" and "Password" keys.
                // Each key present overwrites its field, except a locked address.
                val obj = JSONObject(result.contents)
                if (obj.has("Address") && findViewById<EditText>(R.id.editText_address).isEnabled) findViewById<EditText>(R.id.editText_address).setText(obj.getString("Address"))
                if (obj.has("Username")) findViewById<EditText>(R.id.editText_user).setText(obj.getString("Username"))
                if (obj.has("Password")) findViewById<EditText>(R.id.editText_password).setText(obj.getString("Password"))
            } catch (e: Exception) {
                Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
