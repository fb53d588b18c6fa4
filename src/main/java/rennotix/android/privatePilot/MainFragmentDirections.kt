/*
 * Builds the navigation action from the main list to a section, carrying the chosen key in the
 * categoryKey argument that SectionFragment reads.
 */
package rennotix.android.privatePilot

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections

object MainFragmentDirections {
    fun actionMainFragmentToSectionFragment(categoryKey: String) = object : NavDirections {
        override fun getActionId() = R.id.action_mainFragment_to_sectionFragment
        override fun getArguments() = bundleOf("categoryKey" to categoryKey)
    }
}
