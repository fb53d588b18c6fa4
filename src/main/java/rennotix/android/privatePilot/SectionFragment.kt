/*
 * Lists every question of one category with its right answer in a scrolling text view, finding the
 * category in Storage.categories by the categoryKey argument.
 */
package rennotix.android.privatePilot

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

class SectionFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ScrollView {
        // An unknown key, or a bank not yet loaded, leaves category null, so the title and the
        // text both come out empty instead of failing.
        val category = Storage.categories.find { it.key == arguments?.getString("categoryKey") }
        activity?.title = category?.title
        val list = TextView(context).apply {
            setPadding(32, 32, 32, 32)
            text = category?.questions?.joinToString("\n\n") { "${it.text}\nAnswer: ${it.answers[it.right]}" }
        }
        return ScrollView(context).apply { addView(list) }
    }
}
