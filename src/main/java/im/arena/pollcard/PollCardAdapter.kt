/*
 * Shows poll options as RecyclerView rows through a ListAdapter, which diffs each submitted list
 * off the main thread and applies the changes afterwards. Rows are matched by title and rebound
 * when any field differs. The click listener is handed to each view holder as it is created, and
 * the holder renders each option item.
 */
package im.arena.pollcard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

class PollCardAdapter : ListAdapter<PollCardOptions, PollCardViewHolderOption>(DIFF_CALLBACK) {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null

    // Only holders created after this call get the listener.
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * The listener may still be null here, in which case the holder gets null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PollCardViewHolderOption(
        LayoutInflater.from(parent.context).inflate(R.layout.poll_card_view_holder_option, parent, false),
        onItemClickListener
    )

    override fun onBindViewHolder(holder: PollCardViewHolderOption, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<PollCardOptions>() {
            // The title is the row identity, so a new percentage or indexVote keeps the row and
            // only rebinds it; two options sharing a title, or both null, count as one row.
            override fun areItemsTheSame(oldItem: PollCardOptions, newItem: PollCardOptions) =
                oldItem.title == newItem.title

            override fun areContentsTheSame(oldItem: PollCardOptions, newItem: PollCardOptions) =
                oldItem == newItem
        }
    }
}
