/*
 * Holds the question bank and all persisted user state. Gson parses the bank from the data.json
 * asset into Info, Category and Question, and categories stays empty until getCategories runs.
 * Settings and counters live in the storage preferences, completed question ids per category key
 * in completed, and favourite ids per key in fav. Clearing one file therefore leaves the others
 * untouched.
 */
package rennotix.android.privatePilot

import android.content.Context
import com.google.gson.Gson

/**
 * right is an index into answers, so the right answer text is answers[right].
 */
class Question(val id: String, val text: String, val answers: List<String>, val right: Int)
class Category(val key: String, val title: String, val icon_name: String, val questions: List<Question>)
class Info(val version: String, val categories: List<Category>)

object Storage {
    const val countPromoQuestions = 20
    var categories: List<Category> = listOf()
    var needToReset: Boolean? = null

    private fun prefs(context: Context, name: String = "storage") = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Any failure to open or parse the asset yields null, which getCategories turns into an empty
     * list.
     */
    fun getInfo(context: Context): Info? = try {
        context.assets.open("data.json").reader().use { Gson().fromJson(it, Info::class.java) }
    } catch (e: Exception) {
        null
    }

    fun getCategories(context: Context) {
        categories = getInfo(context)?.categories ?: listOf()
    }

    fun isFullAccessPurchased(context: Context) = prefs(context).getBoolean("fullAccess", false)
    fun getRateValue(context: Context) = prefs(context).getInt("rate", 0)
    fun setRateValue(context: Context, value: Int) = prefs(context).edit().putInt("rate", value).apply()
    fun getAutoScrollValue(context: Context) = prefs(context).getBoolean("autoScroll", false)
    fun setAutoScroll(context: Context, value: Boolean) = prefs(context).edit().putBoolean("autoScroll", value).apply()
    fun getFirstQuestionsCount(context: Context) = prefs(context).getInt("firstQuestions", 0)
    /**
     * Reads the count and writes back one more, so each call adds exactly one counted answer.
     */
    fun addFirstQuestion(context: Context) =
        prefs(context).edit().putInt("firstQuestions", getFirstQuestionsCount(context) + 1).apply()

    /**
     * A key with no stored set reads as the empty default.
     */
    fun getCompletedQuestionIds(key: String, context: Context): Set<String> = prefs(context, "completed").getStringSet(key, setOf())!!
    fun addCompletedQuestion(key: String, id: String, context: Context) =
        prefs(context, "completed").edit().putStringSet(key, getCompletedQuestionIds(key, context) + id).apply()
    fun resetProgress(context: Context) = prefs(context, "completed").edit().clear().apply()

    fun getPercent(key: String, context: Context): Int {
        val all = categories.find { it.key == key }?.questions?.size ?: 0
        // Integer division rounds down: 1 completed of 4 questions gives 25, 2 of 3 gives 66, and
        // a category with no questions gives 0 instead of dividing by zero.
        return if (all == 0) 0 else getCompletedQuestionIds(key, context).size * 100 / all
    }

    fun getFavourites(key: String, context: Context): Set<String> = prefs(context, "fav").getStringSet(key, setOf())!!
    /**
     * Adds or removes id from a copy of the stored set, so repeating the same call leaves the set
     * unchanged.
     */
    fun setFavourite(key: String, id: String, on: Boolean, context: Context) = getFavourites(key, context).let {
        prefs(context, "fav").edit().putStringSet(key, if (on) it + id else it - id).apply()
    }
}
