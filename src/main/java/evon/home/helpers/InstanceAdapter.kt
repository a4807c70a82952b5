/*
 * Lists API instances in a RecyclerView, one instance_list_item row per APIInstanceDescription
 * showing its name, and passes the tapped description to the click callback.
 */
package evon.home.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import evon.home.R

class InstanceAdapter(private val dataset: List<APIInstanceDescription>, private val onClickListener: (APIInstanceDescription) -> Unit)
    : RecyclerView.Adapter<InstanceAdapter.InstanceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstanceViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.instance_list_item, parent, false)
        return InstanceViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: InstanceViewHolder, position: Int) {
        holder.bind(dataset[position], onClickListener)
    }

    override fun getItemCount() = dataset.size

    class InstanceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is set again on every bind, so a recycled row reports the item it currently
         * shows rather than the one it was first bound to.
         */
        fun bind(item: APIInstanceDescription, onClickListener: (APIInstanceDescription) -> Unit) {
            itemView.findViewById<TextView>(R.id.textView_title).text = item.name
            itemView.setOnClickListener {
                onClickListener(item)
            }
        }
    }
}
