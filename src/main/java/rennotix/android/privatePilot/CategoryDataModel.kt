/*
 * Defines the row kinds of the category list and the modes a test can run in; the adapter below
 * turns each sealed subtype into one text row.
 */
package rennotix.android.privatePilot

enum class CategoryRowType { PAYMENT, EXAM, MARATHON, FAVOURITES }

enum class TestState { FAVOURITES, EXAM, MARATHON }

sealed class CategoryDataModel {
    class CategoryProgressHeader(val progressBarTitle: String, val percent: Int, val correctnessRatio: String, val percentString: String) : CategoryDataModel()
    class CategoryRowItem(val categoryRowType: CategoryRowType, val title: String, val description: String, val iconName: String) : CategoryDataModel()
    class CategoryRowItemProgress(val title: String, val description: String, val iconName: String, val progressInPercents: Int, val categoryKey: String?) : CategoryDataModel()
}
