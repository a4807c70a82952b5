/*
 * Shows a list of discovered engines in a RecyclerView. Each row is inflated from engine_list_item
 * and filled by EngineViewHolder.bind from the item at its position, and a tap hands that item to
 * the click callback. Items that are EngineModel also show their user, a relay cloud icon and
 * online or offline colors. Any other NSDModel shows only its name and address.
 */
package evon.home.helpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import evon.home.R
import evon.home.models.EngineModel
import evon.home.models.NSDModel

/**
 * The adapter reads dataset by index on every bind, so changes to the list only appear after the
 * caller notifies the adapter.
 */
class EngineAdapter<T: NSDModel>(private val dataset: ArrayList<T>, private val onClickListener: (T) -> Unit)
    : RecyclerView.Adapter<EngineAdapter.EngineViewHolder<T>>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EngineViewHolder<T> {
        val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.engine_list_item, parent, false)
        return EngineViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: EngineViewHolder<T>, position: Int) {
        holder.bind(dataset[position], onClickListener)
    }

    override fun getItemCount() = dataset.size

    class EngineViewHolder<S: NSDModel>(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Runs each time a row is reused, so a property set here only changes when a branch sets
         * it again; the click listener is also replaced each time, so a tap reports the item the
         * row shows now.
         */
        fun bind(item: S, onClickListener: (S) -> Unit) {
            itemView.findViewById<TextView>(R.id.textView_title).text = item.name
            if(item is EngineModel){
                itemView.findViewById<TextView>(R.id.textView_room).text = item.address + " - " + item.user
                // Relay status decides whether the cloud icon shows at all, while online status
                // below only picks its color. For example, a relay that is offline shows
                // ic_cloud_gray with all text in light gray, and a non-relay engine hides the icon
                // whatever its online state.
                if(item.isRelay){
                    itemView.findViewById<ImageView>(R.id.imageView_cloud).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.imageView_cloud).visibility = View.GONE
                }
                if(item.isOnline){
                    itemView.findViewById<TextView>(R.id.textView_colorBar).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.evonBlue))
                    itemView.findViewById<TextView>(R.id.textView_title).setTextColor(ContextCompat.getColor(itemView.context, R.color.evonBlue))
                    itemView.findViewById<TextView>(R.id.textView_room).setTextColor(ContextCompat.getColor(itemView.context, R.color.evonGray))
                    itemView.findViewById<ImageView>(R.id.imageView_cloud).setImageResource(R.drawable.ic_cloud)
                } else {
                    itemView.findViewById<TextView>(R.id.textView_colorBar).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.evonLightGray))
                    itemView.findViewById<TextView>(R.id.textView_title).setTextColor(ContextCompat.getColor(itemView.context, R.color.evonLightGray))
                    itemView.findViewById<TextView>(R.id.textView_room).setTextColor(ContextCompat.getColor(itemView.context, R.color.evonLightGray))
                    itemView.findViewById<ImageView>(R.id.imageView_cloud).setImageResource(R.drawable.ic_cloud_gray)
                }
            }else {
                itemView.findViewById<TextView>(R.id.textView_room).text = item.address
                itemView.findViewById<ImageView>(R.id.imageView_cloud).visibility = View.GONE
            }
            itemView.setOnClickListener {
                onClickListener(item)
            }
        }
    }
}
