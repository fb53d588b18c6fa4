/*
 * Binds category rows to plain text views. Each row's text is built from the fields of its
 * subtype, and its icon is looked up by drawable name at bind time. A click hands the item and its
 * position to the listener.
 */
package rennotix.android.privatePilot

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryRecyclerAdapter(private val listener: (CategoryDataModel, Int) -> Unit) :
    RecyclerView.Adapter<CategoryRecyclerAdapter.RowHolder>() {
    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private var data: List<CategoryDataModel> = listOf()

    /**
     * Stores the list without notifying observers, so rows already on screen change only when the
     * caller asks the adapter to rebind.
     */
    fun setData(data: List<CategoryDataModel>) {
        this.data = data
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24); compoundDrawablePadding = 32 })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = data[position]
        val (text, iconName) = when (item) {
            is CategoryDataModel.CategoryProgressHeader -> "${item.progressBarTitle}\n${item.correctnessRatio}  ${item.percentString}" to null
            is CategoryDataModel.CategoryRowItem -> "${item.title}\n${item.description}" to item.iconName
            is CategoryDataModel.CategoryRowItemProgress -> "${item.title}\n${item.description}  ${item.progressInPercents}%" to item.iconName
        }
        val view = holder.textView
        view.text = text
        // getIdentifier returns 0 for a name with no matching drawable, and a header has no icon
        // name at all. Both cases end as 0, which draws no left icon.
        val icon = iconName?.let { view.resources.getIdentifier(it, "drawable", view.context.packageName) } ?: 0
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        view.setOnClickListener { listener(item, position) }
    }
}
