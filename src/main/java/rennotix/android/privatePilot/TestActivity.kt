/*
 * Runs one quiz over the questions of every category, each paired with its category key, chosen by
 * the TestState in the intent. show rebuilds the screen for the current index. next is reached
 * from the Next button or the delayed auto-advance, moves the index on and calls show again. An
 * answer updates the score, the trial counter and the completed set. Once index reaches the list
 * size, a summary replaces the question.
 */
package rennotix.android.privatePilot

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TestActivity : AppCompatActivity() {
    private lateinit var state: TestState
    private lateinit var questions: List<Pair<String, Question>>
    private lateinit var box: LinearLayout
    private var index = 0
    private var rightCount = 0
    private val autoNext = Runnable { next() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra has to hold a TestState; the cast throws when it is missing.
        state = intent.getSerializableExtra("TEST_STATE") as TestState
        Storage.getCategories(this)
        val all = Storage.categories.flatMap { category -> category.questions.map { category.key to it } }
        questions = when (state) {
            // take returns the whole list when it holds fewer items, so a ten-question bank gives
            // an exam of 10, not 60.
            TestState.EXAM -> all.shuffled().take(60)
            TestState.MARATHON -> all.shuffled().take(100)
            // Favourites keeps bank order and can be empty. In that case show goes straight to the
            // summary, reading 0 of 0.
            TestState.FAVOURITES -> all.filter { (key, question) -> question.id in Storage.getFavourites(key, this) }
        }
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(box) })
        show()
    }

    private fun text(text: String) = TextView(this).also { it.text = text; it.setPadding(0, 16, 0, 16); box.addView(it) }

    private fun button(text: String) = Button(this).also { it.text = text; it.isAllCaps = false; box.addView(it) }

    private fun next() {
        // Cancels a pending auto-advance, so a manual Next followed by the timer does not skip a
        // question.
        box.removeCallbacks(autoNext)
        index++
        show()
    }

    private fun show() {
        box.removeAllViews()
        if (index == questions.size) {
            val verdict = when {
                state != TestState.EXAM -> ""
                // The pass mark is 42 of 60, scaled to the list size: with 10 questions, 7 right
                // gives 420 against 420 and passes, while 6 gives 360 and fails.
                rightCount * 60 >= 42 * questions.size -> "\nPassed"
                else -> "\nNot passed"
            }
            text("Right answers: $rightCount of ${questions.size}$verdict")
            return
        }
        val (key, question) = questions[index]
        val fullAccess = Storage.isFullAccessPurchased(this)
        // Without full access, answer buttons are disabled once 20 answers have been counted. The
        // count is read on each show, so the lock starts from the next question.
        val locked = !fullAccess && Storage.getFirstQuestionsCount(this) >= Storage.countPromoQuestions
        text("Question ${index + 1} of ${questions.size}")
        text(question.text)
        val buttons = question.answers.map { button(it).apply { isEnabled = !locked } }
        val result = text(if (locked) "Right now you can only take a look at the questions" else "")
        buttons.forEachIndexed { i, answerButton ->
            answerButton.setOnClickListener {
                // Disabling every button after the first tap makes each question score and count
                // only once.
                buttons.forEach { it.isEnabled = false }
                if (!fullAccess) Storage.addFirstQuestion(this)
                if (i == question.right) {
                    rightCount++
                    Storage.addCompletedQuestion(key, question.id, this)
                    result.text = "Right"
                } else result.text = "Wrong. Right answer: ${question.answers[question.right]}"
                // Posting the shared autoNext runnable lets next cancel it by identity.
                if (Storage.getAutoScrollValue(this)) box.postDelayed(autoNext, 1500)
            }
        }
        // The flag is captured by both the label lambda and the click handler, keeping the button
        // text in step with the stored state.
        var favourite = question.id in Storage.getFavourites(key, this)
        val favouriteText = { if (favourite) "Remove from favorites" else "Add to favorites" }
        button(favouriteText()).setOnClickListener {
            favourite = !favourite
            Storage.setFavourite(key, question.id, favourite, this)
            (it as Button).text = favouriteText()
        }
        button("Next").setOnClickListener { next() }
    }
}
