/*
 * Searches the local network for engines advertised over DNS-SD and lists them, and tapping one
 * opens ManualLoginActivity with its address. onCreate sets up NSD once and starts a discovery
 * round, and a 10-second timer ends it. The refresh icon spins while a round runs and can start a
 * new one. Found services are queued and resolved one at a time, each resolve callback pulling the
 * next, and resolved hosts are added without duplicates to the list the adapter shows. After 2
 * seconds a manual-entry button and a not-found message appear, whatever the search has found.
 */
package evon.home

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import evon.home.helpers.EngineAdapter
import evon.home.helpers.trace
import evon.home.models.NSDModel

/**
 * Request code matched in onRequestPermissionsResult to recognise the answer to the Wi-Fi state
 * permission request.
 */
const val MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE = 123

class EngineSearchActivity : AppCompatActivity() {
    private var mNsdManager: NsdManager? = null
    /**
     * Set once by initializeNSD; startDiscovery does nothing until it is true.
     */
    private var nsdInitialized = false
    private var mDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var mResolveListener: NsdManager.ResolveListener? = null
    /**
     * Found services waiting for resolution, taken from the front so they resolve in the order
     * found.
     */
    private val servicesToResolve = ArrayList<NsdServiceInfo>()
    /**
     * The same list instance is handed to the adapter, so adding to it and notifying the adapter
     * updates the screen.
     */
    private var engines: ArrayList<NSDModel>? = null
    private var engineAdapter: EngineAdapter<NSDModel>? = null
    /**
     * True from the start of a resolve until the queue is found empty, so onServiceFound does not
     * start a second resolve on the shared listener while one is in flight.
     */
    private var isResolving: Boolean = false
    /**
     * Keeps startDiscovery from starting a second round with the same listener; stopDiscovery
     * resets it.
     */
    private var nsdSearchRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_engine_search)

        findViewById<Toolbar>(R.id.toolbar_search).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar_search).setNavigationOnClickListener { this.stopDiscovery(); finish() }
        // A tap while a round is running only rechecks Wi-Fi, since startDiscovery ignores calls
        // while nsdSearchRunning is true.
        findViewById<ImageView>(R.id.imageView_refresh).setOnClickListener { this.startDiscovery(); this.checkWifiState() }
        findViewById<Button>(R.id.button_manually).setOnClickListener { startActivity(Intent(this, ManualLoginActivity::class.java)) }

        engines = ArrayList()

        findViewById<RecyclerView>(R.id.engine_list).setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.engine_list).layoutManager = LinearLayoutManager(this)

        // The !! holds because engines was just assigned; the lambda routes row taps to
        // onEngineSelected.
        engineAdapter = EngineAdapter(engines!!) { engine -> onEngineSelected(engine) }
        findViewById<RecyclerView>(R.id.engine_list).adapter = engineAdapter

        // initializeNSD must run first, because it creates the manager and the listeners that
        // startDiscovery passes to NsdManager.
        this.initializeNSD()
        this.startDiscovery()

        // Wi-Fi is checked only once the permission is held, either now or after the user grants
        // it in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf("android.permission.ACCESS_WIFI_STATE"),
                    MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE)
        } else {
            this.checkWifiState()
        }

        // Shown after 2000 ms however many engines were found, so the manual route is always
        // offered.
        Handler().postDelayed({
            findViewById<Button>(R.id.button_manually).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textView_not_found).visibility = View.VISIBLE
            findViewById<TextView>(R.id.shadow).visibility = View.VISIBLE
        }, 2000)

    }

    /**
     * Only warns with a toast; discovery still runs when Wi-Fi is off.
     */
    private fun checkWifiState() {
        val wifiManager = (applicationContext.getSystemService(Context.WIFI_SERVICE)) as WifiManager
        if(!wifiManager.isWifiEnabled)
            Toast.makeText(this, getText(R.string.no_wifi), Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {

        // A denied or cancelled request gives an empty or non-granted result, and the Wi-Fi check
        // is then skipped.
        if (requestCode == MY_PERMISSION_REQUEST_ACCESS_WIFI_STATE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.checkWifiState()
        }
    }

    private fun onEngineSelected(engine: NSDModel) {
        val intent = Intent(this, ManualLoginActivity::class.java)
        intent.putExtra("address", engine.address)
        startActivity(intent)
    }


    /**
     * Does nothing before initializeNSD or while a round runs, so repeated refresh taps cannot
     * register the listener twice.
     */
    private fun startDiscovery() {
        if (nsdInitialized && !nsdSearchRunning) {
            mNsdManager!!.discoverServices("_elocs._tcp", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener)
            nsdSearchRunning = true
            // One full turn about the icon's centre every 800 ms, repeated until stopDiscovery
            // clears the animation.
            val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = 800
            rotate.repeatCount = Animation.INFINITE
            rotate.interpolator = LinearInterpolator()
            findViewById<ImageView>(R.id.imageView_refresh).startAnimation(rotate)
            findViewById<ImageView>(R.id.imageView_refresh).alpha = 0.5f

            // Ends the round after 10 seconds; if it already ended, stopDiscovery still resets the
            // flag and icon.
            Handler().postDelayed({
                this.stopDiscovery()
            }, 10000)

        }
    }

    private fun stopDiscovery() {
        // Any exception from stopping, such as when the round already ended, is ignored, so the
        // flag and icon below are always reset.
        try {
            mNsdManager!!.stopServiceDiscovery(mDiscoveryListener)

        } catch (exception: Exception) {
        }
        nsdSearchRunning = false
        findViewById<ImageView>(R.id.imageView_refresh).clearAnimation()
        findViewById<ImageView>(R.id.imageView_refresh).alpha = 1f
    }

    private fun initializeNSD() {
        if (nsdInitialized) {
            return
        }

        nsdInitialized = true
        mNsdManager = applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager

        // One listener object is reused for every resolve, which is why resolveService works
        // through the queue one service at a time.
        mResolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                trace.error("NSD", "Resolve failed: " + errorCode)
                // A failed resolve moves on to the next queued service too.
                resolveService()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                trace.info("NSD", "Resolve succeeded: " + serviceInfo)
                if (serviceInfo != null) {
                    // The list and adapter are changed on the UI thread, while resolveService is
                    // called right away to keep the queue moving.
                    runOnUiThread {
                        addNSDItem(serviceInfo)
                    }
                }
                resolveService()
            }
        }

        mDiscoveryListener = object : NsdManager.DiscoveryListener {

            override fun onDiscoveryStarted(regType: String?) {
                trace.debug("NSD", "Service discovery started")
            }

            override fun onServiceFound(service: NsdServiceInfo?) {
                trace.debug("NSD", "Service discovery success " + service)
                // Queued even while a resolve runs; that resolve's callback will reach it through
                // resolveService.
                if (service != null) {
                    servicesToResolve.add(service)
                }
                if (!isResolving) {
                    resolveService()
                }
            }

            // Lost services are only logged, and entries already in the list stay.
            override fun onServiceLost(service: NsdServiceInfo?) {
                trace.error("NSD", "Service lost " + service)
            }

            override fun onDiscoveryStopped(serviceType: String?) {
                trace.info("NSD", "Discovery stopped: " + serviceType)
            }

            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
                trace.error("NSD", "Discovery failed: Error code: " + errorCode)
                // Resets the running flag and icon so a later refresh can try again.
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
                trace.error("NSD", "Discovery failed: Error code: " + errorCode)
                stopDiscovery()
            }
        }
    }

    private fun resolveService() {
        // An empty queue ends the chain. With three services found at once, the first call
        // resolves one, and each callback resolves the next, until the fourth call finds nothing
        // and clears isResolving.
        if (servicesToResolve.size == 0) {
            isResolving = false
            return
        }
        isResolving = true
        val toResolve = servicesToResolve[0]
        servicesToResolve.removeAt(0)
        mNsdManager!!.resolveService(toResolve, mResolveListener)
    }

    private fun addNSDItem(serviceInfo: NsdServiceInfo) {
        val host = serviceInfo.host.toString().replace("/", "")
        val name = serviceInfo.serviceName

        // Engines are keyed by address, so a service resolved again, for example in a later
        // refresh round, is not added twice.
        if (engines != null && !engines!!.any { it.address == host }) {
            engines?.add(NSDModel(name, host))
            engineAdapter!!.notifyDataSetChanged()
        }
    }
}
