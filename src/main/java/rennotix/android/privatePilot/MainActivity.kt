/*
 * Hosts the app's bottom-navigation screens and, on each creation, starts the analytics and ads
 * SDKs and may ask the user for a review. onCreate connects the nav host to the bottom bar and
 * then reads a rate counter kept in Storage. For users who bought full access, it shows a bottom
 * sheet on two counter values. That sheet can hand off to openRateDialog, which runs the Play
 * in-app review flow or falls back to opening the store page. Both outcomes store 6 as the
 * counter, which stops any later prompt.
 */
package rennotix.android.privatePilot

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewManagerFactory
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class MainActivity : AppCompatActivity() {
    companion object {
        private const val YANDEX_MOBILE_ADS_TAG = "13428680"
    }
    /**
     * Assigned in onCreate, and onSupportNavigateUp depends on it, so up-navigation cannot happen
     * before creation.
     */
    private lateinit var navController: NavController

    override fun onSupportNavigateUp(): Boolean {
        // The nav graph pops its own back stack first, and the default up handling runs only when
        // it has nothing to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navController = findNavController(R.id.nav_host_fragment)
        val navigationBarView = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        navigationBarView.setupWithNavController(navController)
        title = "FAA Private Pilot"
        Storage.getInfo(this)
        Storage.getCategories(baseContext)
        val config = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()

        // Initializing the AppMetrica SDK.
        AppMetrica.activate(this, config)

        MobileAds.initialize(this, object : InitializationListener {
            override fun onInitializationCompleted() {
                Log.d(YANDEX_MOBILE_ADS_TAG, "SDK initialized")
            }
        })
        // The counter advances once per creation, only for purchasers, and stops at 5, so the
        // sheet appears twice. Example: 0 becomes 1. The next launch reads 1, shows the sheet and
        // stores 2, then 3 and 4. Reading 4 shows it again and stores 5, which then stays. A
        // stored 6 matches neither check, so it never changes.
        if (Storage.isFullAccessPurchased(this)){
            val rateValue = Storage.getRateValue(this)
            if (rateValue == 1 || rateValue == 4)
                showRateDialog()
            if (rateValue < 5)
                Storage.setRateValue(this, rateValue+1)
        }
    }




    /**
     * Builds the rate prompt with a close label, a contact button that opens the support page and
     * dismisses the sheet, and a rate button that passes the sheet to openRateDialog, which
     * dismisses it when its flow ends.
     */
    fun showRateDialog(){
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog_rate, null)
        view.findViewById<TextView>(R.id.textViewClose).setOnClickListener{
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.idButtonMessage).setOnClickListener{
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://app-support.example/contacts/faa?platform=android")
                )
            )
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.idButtonRate).setOnClickListener{
            openRateDialog(dialog)
        }
        dialog.setCancelable(false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

        /**
         * The dialog is nullable, so this can run with or without the sheet open. Each branch of
         * the review request stores 6 and dismisses the dialog if one was given.
         */
        fun openRateDialog(dialog: BottomSheetDialog?){
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { requestResult ->
                if (requestResult.isSuccessful) {
                    // We can get the ReviewInfo object
                    val reviewInfo = requestResult.result
                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                        // The flow has finished, but we don't know if the user leave a review or not.
                        Storage.setRateValue(this, 6)
                        dialog?.dismiss()

                    }
                } else {
                    // There was some problem, continue regardless of the result.
                    Storage.setRateValue(this, 6)

                    // Getting link to Google Play.
                    val link = try {
                        // Probing for the Play Store package chooses the market: scheme when the
                        // store app is installed and the web store URL when the lookup throws
                        // NameNotFoundException. Either prefix is then completed with this app's
                        // package name.
                        packageManager.getPackageInfo("com.android.vending", 0)
                        "market://details?id="
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                        "https://play.google.com/store/apps/details?id="
                    }
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(link + packageName)
                        )
                    )
                    dialog?.dismiss()
                }
            }
        }

}
