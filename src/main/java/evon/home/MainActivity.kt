/*
 * Routes each launch of the app to its first screen and then hands off control. If auto-login is
 * allowed and LoginHandler supplies stored credentials, it forwards them straight to
 * WebViewActivity. Otherwise a "first_start" flag in the "evon_settings" preferences picks between
 * FirstStartActivity and SelectConnectionActivity. The flag is cleared as that first screen opens,
 * so the onboarding screen appears on one launch only. onResume and onPause keep isActive in step
 * with whether the activity is in the foreground.
 */
package evon.home

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import evon.home.helpers.LoginHandler

private const val FIRST_START_KEY: String = "first_start"

const val MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY: String = "doAutoLogin"

/**
 * The main activity starts the [FirstStartActivity], if the app is launched for the first time,
 * otherwise the [SelectConnectionActivity].
 *
 * If [MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY] is not set to false and there is an auto-login option, it will start
 * the [WebViewActivity] with that login data.
 */
class MainActivity : AppCompatActivity() {
    private var isActive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The default of true means a plain launcher intent without this extra still tries
        // auto-login; only callers that pass false skip it.
        if (intent.getBooleanExtra(MAIN_ACTIVITY_DO_AUTO_LOGIN_KEY, true)) {
            val autoLogin = LoginHandler.getAutoLogin(this)
            if (autoLogin != null) {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("address", autoLogin.address)
                intent.putExtra("user", autoLogin.user)
                intent.putExtra("password", autoLogin.password)
                intent.putExtra("isRestored", autoLogin.isRestored)
                // isAutoLogin is true here so that WebViewActivity can tell this path apart from
                // ManualLoginActivity, which sends false.
                intent.putExtra("isAutoLogin", true)
                startActivity(intent)
            } else {
                openStartActivity()
            }
        } else {
            openStartActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        isActive = false
    }

    private fun openStartActivity() {
        // The flag is cleared before FirstStartActivity opens, so leaving that screen early still
        // sends the next launch to SelectConnectionActivity.
        val intent = if (isFirstStart()) {
            disableFirstStart()
            Intent(this, FirstStartActivity::class.java)
        } else {
            Intent(this, SelectConnectionActivity::class.java)
        }
        startActivity(intent)
    }

    private fun isFirstStart(): Boolean {
        val settings = getSharedPreferences("evon_settings", MODE_PRIVATE)
        // A missing key reads as true, so a fresh install, or one with cleared app data, counts as
        // a first start.
        return settings.getBoolean(FIRST_START_KEY, true)
    }

    private fun disableFirstStart() {
        val settings = getSharedPreferences("evon_settings", MODE_PRIVATE)
        // commit() writes synchronously, so the cleared flag is stored before the next activity
        // starts.
        settings.edit().putBoolean(FIRST_START_KEY, false).commit()
    }

    /**
     * Enables the first start.
     */
    private fun enableFirstStart() {
        val settings = getSharedPreferences("evon_settings", MODE_PRIVATE)
        settings.edit().putBoolean(FIRST_START_KEY, true).commit()
    }

}
