/*
 * Drives the app end to end under Robolectric against the bundled question bank, which the
 * assertions show holds ten questions over three categories. Each test seeds the storage, fav and
 * completed preferences, then launches the main activity. It acts by clicking the first shown text
 * view whose text starts with a label. Started activities are only recorded by Robolectric, so
 * tests read the intent and build the target activity themselves.
 */
package rennotix.android.privatePilot

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs(name: String = "storage") = app.getSharedPreferences(name, 0)
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    /**
     * Walks the main activity through stop, restart and resume, as when returning from another
     * screen, then idles so its updates land before it is read.
     */
    private fun back(main: ActivityController<MainActivity>) = main.pause().stop().restart().resume().also { idle() }.get()
    /**
     * Keeps only the first line of each text, so rows with a subtitle compare by their title.
     */
    private fun lines(activity: Activity) = texts(activity).map { it.substringBefore("\n") }
    /**
     * first throws when no shown text view starts with text, so a missing label fails the test at
     * this point.
     */
    private fun find(activity: Activity, text: String) = views(activity.window.decorView).first { it is TextView && it.isShown && it.text.startsWith(text) }
    private fun click(activity: Activity, text: String) = find(activity, text).performClick().also { idle() }
    /**
     * Each call consumes one recorded intent, newest first, as the order checked in the rate test
     * shows.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun open(activity: Class<out Activity>, intent: Intent = started()) = Robolectric.buildActivity(activity, intent).setup().get()
    /**
     * Checks that the row started TestActivity with the expected mode, then builds that activity
     * from the same intent.
     */
    private fun test(main: Activity, row: String, state: TestState): Activity {
        click(main, row)
        val intent = started()
        assertEquals(state, intent.getSerializableExtra("TEST_STATE"))
        return open(TestActivity::class.java, intent)
    }
    /**
     * Finds the question on screen by matching a shown text exactly against the question texts of
     * the bank.
     */
    private fun question(activity: Activity) = Storage.categories.flatMap { it.questions }.first { it.text in texts(activity) }
    private fun answer(activity: Activity, right: Boolean) =
        question(activity).run { click(activity, answers[if (right) this.right else (this.right + 1) % answers.size]) }
    /**
     * performIdentifierAction runs the menu item as if it had been tapped in the drawer.
     */
    private fun menu(main: Activity, id: Int) = main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0).also { idle() }

    @Test
    fun mainListShowsRowsByTheirConditions() {
        // A fresh install shows neither a Favorites row nor the trial notice.
        assertEquals(listOf("FAA Private Pilot", "Overall progress", "Exam", "Marathon", "Regulations", "Weather", "Airspace", "Questions"), lines(launch().get()))
        // Twenty counted answers end the trial, and one favourite adds the Favorites row. One
        // completed of the four regulations questions gives 1/10 overall and 25% for that
        // category.
        prefs().edit().putInt("firstQuestions", 20).commit()
        prefs("fav").edit().putStringSet("weather", setOf("w2")).commit()
        prefs("completed").edit().putStringSet("regulations", setOf("r1")).commit()
        val texts = texts(launch().get())
        // The first text, the title, is skipped, so the slice takes the six rows after it; only
        // the two progress rows keep their second line.
        assertEquals(listOf("Overall progress\n1/10  10%", "Your trial mode is over", "Exam", "Marathon", "Favorites", "Regulations\n4 questions  25%"),
            texts.subList(1, 7).map { if (it.startsWith("Overall") || it.startsWith("Reg")) it else it.substringBefore("\n") })
        prefs().edit().putBoolean("fullAccess", true).commit()
        assertFalse("Your trial mode is over" in lines(launch().get()))
    }

    @Test
    fun examEndsWithItsResult() {
        // Each pass gets ten exam questions, so 7 right meets the 42-of-60 mark and 6 falls short.
        for (rightAnswers in listOf(7, 6)) {
            val exam = test(launch().get(), "Exam", TestState.EXAM)
            assertTrue("Question 1 of 10" in texts(exam))
            repeat(10) { answer(exam, it < rightAnswers); click(exam, "Next") }
            // Index 1 skips the title above the summary.
            assertEquals("Right answers: $rightAnswers of 10\n" + if (rightAnswers == 7) "Passed" else "Not passed", texts(exam)[1])
        }
    }

    @Test
    fun marathonAnswerMovesProgress() {
        val main = launch()
        val marathon = test(main.get(), "Marathon", TestState.MARATHON)
        // One right answer marks one question completed, moving overall progress from 0/10 to 1/10
        // once the main screen is back.
        answer(marathon, true)
        assertTrue("Right" in texts(marathon))
        assertTrue("Overall progress\n1/10  10%" in texts(back(main)))
    }

    @Test
    fun favouritesAreSavedAndOpened() {
        val main = launch()
        val exam = test(main.get(), "Exam", TestState.EXAM)
        val question = question(exam)
        // Three toggles leave the question in favourites, so the Favorites mode then holds exactly
        // that one question.
        click(exam, "Add to favorites")
        click(exam, "Remove from favorites")
        click(exam, "Add to favorites")
        val favourites = test(back(main), "Favorites", TestState.FAVOURITES)
        assertEquals(listOf("Question 1 of 1", question.text), texts(favourites).subList(1, 3))
    }

    @Test
    fun autoScrollSettingMovesOnByItself() {
        val main = launch().get()
        (main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_scroll).actionView as Switch).performClick()
        assertTrue(Storage.getAutoScrollValue(app))
        // Each pass toggles the setting through the drawer item afterwards, so the exam runs once
        // with it on and once off, and it ends on again.
        for (autoScroll in listOf(true, false)) {
            val exam = test(main, "Exam", TestState.EXAM)
            answer(exam, false)
            // Two seconds outlasts the 1.5-second auto-advance delay, so question 2 appears only
            // when the setting is on.
            shadowOf(exam.mainLooper).idleFor(Duration.ofSeconds(2))
            assertEquals(autoScroll, "Question 2 of 10" in texts(exam))
            menu(main, R.id.nav_scroll)
        }
        assertTrue(Storage.getAutoScrollValue(app))
    }

    @Test
    fun trialEndsAfterTheFreeAnswers() {
        // Nineteen counted answers leave one free; answering it brings the count to 20, so the
        // next question opens locked.
        prefs().edit().putInt("firstQuestions", 19).commit()
        val exam = test(launch().get(), "Marathon", TestState.MARATHON)
        answer(exam, true)
        click(exam, "Next")
        assertTrue("Right now you can only take a look at the questions" in texts(exam))
        // find matches by prefix, so the text of the first answer locates its button.
        assertFalse(find(exam, question(exam).answers[0]).isEnabled)
        assertEquals(20, Storage.getFirstQuestionsCount(app))
    }

    @Test
    fun sectionShowsItsQuestionsAndGoesBack() {
        val main = launch().get()
        click(main, "Weather")
        // Index 1 holds the section's whole question list as a single text.
        assertTrue("Which clouds have the greatest turbulence?\nAnswer: Cumulonimbus" in texts(main)[1])
        // A true result means navigation popped back to the main list, which the Exam row then
        // confirms.
        assertTrue(main.onSupportNavigateUp())
        idle()
        assertTrue("Exam" in lines(main))
    }

    @Test
    fun drawerOpensClosesAndShowsVersion() {
        val main = launch().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer toggle is located by its content description, the open string.
        val burger = views(main.window.decorView).first { it.contentDescription == app.getString(R.string.open) }
        for (open in listOf(true, false)) {
            burger.performClick()
            shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(1))
            main.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
            idle()
            assertEquals(open, drawer.isDrawerOpen(GravityCompat.START))
        }
        // The version entry is a disabled menu item that serves only as a label.
        val version = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.app_version)
        assertEquals("Version 1.0", version.title)
        assertFalse(version.isEnabled)
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = launch().get()
        // The disclaimer item starts InformationActivity, and open builds it from the intent just
        // recorded.
        menu(main, R.id.disclaimer)
        val information = open(InformationActivity::class.java)
        assertTrue(app.getString(R.string.disclaimer) in texts(information))
        // Contact opens the support web page, and Rate opens the store through a market link.
        menu(main, R.id.nav_contact)
        assertEquals("https://app-support.example/contacts/faa?platform=android", started().dataString)
        menu(main, R.id.nav_rate)
        assertEquals("market://details?id=rennotix.android.privatePilot", started().dataString)
        // With checkActivities on, an intent no activity can handle throws, so the second Rate
        // finds no store app and the main screen shows a notice instead.
        shadowOf(app).checkActivities(true)
        menu(main, R.id.nav_rate)
        assertTrue("Impossible to find an app in Google Play" in texts(main))
    }

    @Test
    fun resetClearsProgressButKeepsFavourites() {
        // Two weather questions are completed and one is a favourite; reset has to clear only the
        // first.
        prefs("completed").edit().putStringSet("weather", setOf("w1", "w2")).commit()
        prefs("fav").edit().putStringSet("weather", setOf("w2")).commit()
        val main = launch()
        menu(main.get(), R.id.reset_progress)
        val reset = open(ResetProgressActivity::class.java)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(reset.isFinishing)
        // needToReset is a global flag, so it stays set for the main activity to see after the
        // reset activity finishes.
        assertEquals(true, Storage.needToReset)
        val texts = texts(back(main))
        // Progress returns to 0/10 while the Favorites row remains, since favourites live in their
        // own preferences file.
        assertTrue("Overall progress\n0/10  0%" in texts)
        assertTrue(texts.any { it.startsWith("Favorites") })
    }

    @Test
    fun ratePromptShowsOnTheFirstAndFourthCountedLaunch() {
        prefs().edit().putBoolean("fullAccess", true).commit()
        for (value in 0..6) {
            prefs().edit().putInt("rate", value).commit()
            // Reset clears the dialog seen on the previous launch, so a null latest dialog means
            // none was shown this time.
            ShadowDialog.reset()
            launch()
            assertEquals(value == 1 || value == 4, ShadowDialog.getLatestDialog()?.isShowing == true)
            assertEquals(if (value < 5) value + 1 else value, Storage.getRateValue(app))
        }
        // Each of the three dialog controls has to close it, starting each time from a stored 1
        // that the launch moves to 2.
        for (button in listOf(R.id.textViewClose, R.id.idButtonMessage, R.id.idButtonRate)) {
            prefs().edit().putInt("rate", 1).commit()
            launch()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<TextView>(button).performClick()
            idle()
            assertFalse(dialog.isShowing)
        }
        // After the last button, rate, the counter reads 6, a value the first loop shows neither
        // prompts nor grows.
        assertEquals(6, Storage.getRateValue(app))
        // Intents are read newest first: the store page from the rate button, then the support
        // page from the message button clicked before it.
        assertEquals("https://play.google.com/store/apps/details?id=rennotix.android.privatePilot", started().dataString)
        assertEquals("https://app-support.example/contacts/faa?platform=android", started().dataString)
    }
}
