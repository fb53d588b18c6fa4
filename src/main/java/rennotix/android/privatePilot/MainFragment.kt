/*
 * Shows the home screen: a list with overall progress, test-mode rows and one progress row per
 * category, plus a side drawer of settings and links. onCreateView loads categories through
 * Storage, builds the adapter from getTableData and installs the drawer. onStart then rebuilds the
 * list, or, when Storage.needToReset is true, reloads categories first and clears that flag. A row
 * tap runs resetCheck and then either starts TestActivity with a TestState extra or navigates to
 * the section screen with a category key. The trial and favourites rows appear only when stored
 * values call for them.
 */
package rennotix.android.privatePilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

class MainFragment : Fragment() {

    /**
     * Null when onCreateView had no context, in which case reloadTable does nothing.
     */
    private var categoryAdapter: CategoryRecyclerAdapter? = null
    /**
     * Kept so makeSnack can dismiss the previous snackbar before it shows a new one.
     */
    private var updateSnackbar: Snackbar? = null

    override fun onStart() {
        super.onStart()
        // needToReset has three states. Null means a plain rebuild, true triggers a category
        // reload through resetCheck, and false does neither here.
        when {
            Storage.needToReset != null -> resetCheck()
            else -> this.reloadTable()
        }
    }


    /**
     * Created in installDrawer, registered as the drawer listener and synced so the indicator
     * matches the drawer's current state.
     */
    private var toggle: ActionBarDrawerToggle? = null


    /**
     * The flag is cleared to null after the reload, so later onStart calls fall back to a plain
     * rebuild. Row taps also run this, so a pending reset is applied before a test or section
     * opens.
     */
    private fun resetCheck() {
        val baseContext = activity?.baseContext
        if (baseContext != null && Storage.needToReset == true) {
            Storage.getCategories(baseContext)
            reloadTable()
            Storage.needToReset = null
        }
    }


    /**
     * Everything that needs a Context runs inside the let block. With no context, the toggle is
     * still installed, but the switch, version title and item handlers are not set.
     */
    fun installDrawer(view: View) {
        val drawerLayout = view.findViewById<DrawerLayout>(R.id.drawerLayout)
        val navView = view.findViewById<NavigationView>(R.id.nav_view)
        toggle = ActionBarDrawerToggle(activity, drawerLayout, R.string.open, R.string.close)
        drawerLayout.addDrawerListener(toggle!!)
        toggle!!.syncState()
        // Disabled so the version entry acts only as a label and cannot be selected.
        navView.menu.findItem(R.id.app_version).isEnabled = false
        context?.let {
            // The switch lives in the menu item's action view. It is seeded from Storage and
            // written back on each click, and tapping the item row flips it and stores the value
            // too.
            val autoScrollSwitch: Switch = navView.menu.findItem(R.id.nav_scroll).actionView as Switch
            autoScrollSwitch.isChecked = Storage.getAutoScrollValue(it)
            autoScrollSwitch.setOnClickListener{ _ ->
                Storage.setAutoScroll(it, autoScrollSwitch.isChecked)
            }
            val info = Storage.getInfo(it)
            if (info != null){
                // When Storage returns no info, the entry keeps its layout title.
                navView.menu.findItem(R.id.app_version).title = "Version ${info.version}"
            }

            navView.setNavigationItemSelectedListener { menuItem ->
                val itemId = menuItem.itemId
                when{
                    itemId == R.id.disclaimer -> {
                        startActivity(Intent(activity, InformationActivity::class.java))
                    }
                    itemId == R.id.reset_progress -> {
                        startActivity(Intent(activity, ResetProgressActivity::class.java))
                    }
                    itemId == R.id.nav_scroll -> {
                        autoScrollSwitch.isChecked = !autoScrollSwitch.isChecked
                        Storage.setAutoScroll(it, autoScrollSwitch.isChecked)
                    }
                    itemId == R.id.nav_contact -> {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://app-support.example/contacts/faa?platform=android")
                            )
                        )
                    }
                    itemId == R.id.nav_rate -> {
                        // uri is null if the fragment is no longer attached. The intent is built
                        // either way but is only started when uri exists, and a missing handler
                        // for market: links shows a snackbar instead.
                        val uri: Uri? = activity?.packageName?.let { packageName ->
                            Uri.parse(
                                "market://details?id=${packageName}"
                            )
                        }
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        if (uri != null) {
                            try {
                                startActivity(goToMarket)
                            } catch (e: ActivityNotFoundException) {
                                makeSnack("Impossible to find an app in Google Play")
                            }
                        }
                    }
                }
                // Returning true for every id, including unmatched ones, tells NavigationView that
                // the selection was handled.
                return@setNavigationItemSelectedListener true
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreate(savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // Needed so this fragment receives onOptionsItemSelected for the home button that opens
        // the drawer.
        setHasOptionsMenu(true) // This line is needed
        activity?.title = "FAA Private Pilot"
        val baseContext = context
        if (baseContext != null) {
            // Categories must be loaded before getTableData reads Storage.categories.
            Storage.getCategories(baseContext)
            // Progress rows lead to a category's sections and plain rows lead to test modes.
            // Header rows match neither branch and do nothing.
            this.categoryAdapter = CategoryRecyclerAdapter { dataClass, _ ->
                when {
                    dataClass is CategoryDataModel.CategoryRowItemProgress -> this.clickOnSection(dataClass)
                    dataClass is CategoryDataModel.CategoryRowItem -> this.clickOnOtherRow(
                        dataClass
                    )
                }
            }.apply {
                setData(this@MainFragment.getTableData())
            }
            val categoryTable = view.findViewById<RecyclerView>(R.id.fragment_main_section_table)
            categoryTable.layoutManager = LinearLayoutManager(categoryTable.context)
            categoryTable.hasFixedSize()
            categoryTable.adapter = categoryAdapter
        }
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up button is shown with a burger icon, and onOptionsItemSelected treats its
        // android.R.id.home press as a drawer toggle.
        appCompatActivity?.supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_burger)

        this.installDrawer(view)

        return view
    }

    /**
     * Keeps one snackbar at a time by dismissing the old one and building the new one on the UI
     * thread. It has indefinite length, so it stays until the user acts, and up to 15 text lines,
     * so long messages are not cut short.
     */
    private fun makeSnack(text: String) {
        this.updateSnackbar?.dismiss()
        // Create the Snackbar
        activity?.runOnUiThread {
            activity?.findViewById<View>(android.R.id.content)?.let {
                this.updateSnackbar = Snackbar.make(
                    it,
                    text,
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    // Set an action on it, and a handler
                    this.setAction("\u0421lose") {

                    }
                }

                this.updateSnackbar!!
                    .view
                    .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    .maxLines = 15
                this.updateSnackbar!!.show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val view = this.view
        val drawerLayout = view?.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Without a view or drawer, the home press goes straight to the default handling.
        if (drawerLayout != null && item.itemId == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(
                Gravity.START,
                true
            ) else drawerLayout.openDrawer(Gravity.START, true)
        }
        // The drawer toggle does not consume the event, and super's result is returned in both
        // cases.
        return super.onOptionsItemSelected(item)
    }

    private fun reloadTable() {
        this.categoryAdapter?.let {
            it.setData(this.getTableData())
            // notifyDataSetChanged redraws every row after the full list is replaced.
            it.notifyDataSetChanged()
        }
    }

    private fun clickOnOtherRow(dataClass: CategoryDataModel) {
        resetCheck()
        // Each supported row type starts TestActivity with its TestState under the TEST_STATE
        // extra. PAYMENT and any other type do nothing here.
        if (dataClass is CategoryDataModel.CategoryRowItem) {
            when (dataClass.categoryRowType) {
                CategoryRowType.FAVOURITES -> {
                    val intent = Intent(this.context, TestActivity::class.java)
                    intent.putExtra("TEST_STATE", TestState.FAVOURITES)
                    startActivity(intent)
                }

                CategoryRowType.EXAM -> {
                    val intent = Intent(this.context, TestActivity::class.java)
                    intent.putExtra("TEST_STATE", TestState.EXAM)
                    startActivity(intent)
                }
                CategoryRowType.MARATHON -> {
                    val intent = Intent(this.context, TestActivity::class.java)
                    intent.putExtra("TEST_STATE", TestState.MARATHON)
                    startActivity(intent)
                }
                else -> {}
            }
        }
    }

    private fun clickOnSection(dataClass: CategoryDataModel) {
        resetCheck()
        if (dataClass is CategoryDataModel.CategoryRowItemProgress) {
            // A progress row without a category key is ignored. Otherwise the generated direction
            // carries the key to the section screen.
            dataClass.categoryKey?.let {
                val direction = MainFragmentDirections.actionMainFragmentToSectionFragment(it)
                findNavController().navigate(direction)
            }
        }
    }


    /**
     * Builds rows in a fixed order: the overall header, an optional trial notice, Exam, Marathon,
     * optional Favorites, then one row per category in Storage.categories order. With no context
     * the list is empty.
     */
    private fun getTableData(): List<CategoryDataModel> {
        val data = arrayListOf<CategoryDataModel>()
        val baseContext = context
        if (baseContext != null) {
            var completedQuestionsCount = 0
            var allQuestionsInAllCategoryCount = 0
            Storage.categories.onEach {
                val questionIds = Storage.getCompletedQuestionIds(it.key, baseContext)
                completedQuestionsCount += questionIds.size
                allQuestionsInAllCategoryCount += it.questions.size
            }
            // Example: 30 completed out of 120 gives 0.25 * 100 = 25, shown as 25% and 30/120. The
            // float is truncated, so 119 out of 120 shows 99%.
            val progressInPercents = ((completedQuestionsCount.toFloat() / allQuestionsInAllCategoryCount) * 100f).toInt()
            val progressString = "$completedQuestionsCount/$allQuestionsInAllCategoryCount"
            data.add(
                CategoryDataModel.CategoryProgressHeader(
                    progressBarTitle = "Overall progress",
                    percent = progressInPercents,
                    correctnessRatio = progressString,
                    percentString = "${progressInPercents}%"
                )
            )
            // The trial notice appears once the count from getFirstQuestionsCount reaches
            // countPromoQuestions while full access is not purchased.
            if (Storage.getFirstQuestionsCount(baseContext) >= Storage.countPromoQuestions && !Storage.isFullAccessPurchased(baseContext)){
                data.add(
                    CategoryDataModel.CategoryRowItem(
                        CategoryRowType.PAYMENT,
                        "Your trial mode is over",
                        "Right now you can only take a look at the questions. You can purchase full access to all questions. Click here to purchase full access.",
                        "ic_warning"
                    )
                )
            }
            data.add(
                CategoryDataModel.CategoryRowItem(
                    CategoryRowType.EXAM,
                    "Exam",
                    "60 questions as on the actual FAA Exam. You must answer 42 out of 60 questions correctly to pass",
                    "ic_exam"
                )
            )
            data.add(
                CategoryDataModel.CategoryRowItem(
                    CategoryRowType.MARATHON,
                    "Marathon",
                    "100 random questions in random order",
                    "ic_marathone"
                )
            )
            if (canOpenFavourites()) {
                data.add(
                    CategoryDataModel.CategoryRowItem(
                        CategoryRowType.FAVOURITES,
                        "Favorites",
                        "Questions that you added to favorites",
                        "ic_fav"
                    )
                )
            }
            Storage.categories.onEach {
                // Example: 1 reads "1 question", while 0 and 2 read "0 questions" and "2
                // questions".
                val description =
                    if (it.questions.size == 1) "${it.questions.size} question" else "${it.questions.size} questions"
                // Icon names get an ic_ prefix, and each row's percent comes from
                // Storage.getPercent for that category key.
                data.add(
                    CategoryDataModel.CategoryRowItemProgress(
                        title = it.title,
                        description = description,
                        iconName = "ic_${it.icon_name}",
                        progressInPercents = Storage.getPercent(it.key, baseContext),
                        categoryKey = it.key
                    )
                )
            }
        }
        return data
    }

    /**
     * Scans the fav preferences, keyed by category key, and returns true at the first category
     * whose set is non-empty. It returns false when no category has one or the activity is
     * detached.
     */
    private fun canOpenFavourites(): Boolean {
        val baseContext = activity?.baseContext
        if (baseContext != null) {
            Storage.categories.onEach {
                val favourites = baseContext.getSharedPreferences("fav", Context.MODE_PRIVATE)
                    .getStringSet(it.key, LinkedHashSet())
                if (favourites != null && favourites.size > 0){
                    return true
                }
            }
        }
        return false
    }

}
