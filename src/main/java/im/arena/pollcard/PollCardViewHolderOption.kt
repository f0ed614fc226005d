/*
 * A RecyclerView row for one poll option. Its state depends on the option's indexVote. When
 * indexVote is null, the card stays clickable for voting. When indexVote is Int.MAX_VALUE, the
 * card is locked and results are hidden. For any other value, the card is locked and a progress
 * bar and percentage text animate from zero to the option's percentage. The row whose adapter
 * position equals indexVote gets the winner drawable. Card clicks send this row's adapter position
 * to the listener the adapter passed in.
 */
package im.arena.pollcard

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import im.arena.commons.gone
import im.arena.commons.visible
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class PollCardViewHolderOption(
    itemView: View,
    private val onItemClickListener: PollCardAdapter.OnItemClickListener?
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    /**
     * Gives at most two decimals with a dot whatever the device locale: 33.333f becomes "33.33"
     * and 50f becomes "50".
     */
    private val decimalFormat = DecimalFormat("##.##", DecimalFormatSymbols(Locale.US))
    private val cardViewOption = itemView.findViewById<MaterialCardView>(R.id.poll_card_view_holder_option)
    private val progressBar = itemView.findViewById<ContentLoadingProgressBar>(R.id.poll_card_progress)
    private val textViewTitle = itemView.findViewById<AppCompatTextView>(R.id.poll_card_text_view_title)
    private val textViewPercentage = itemView.findViewById<AppCompatTextView>(R.id.poll_card_text_view_percentage)

    init {
        // The id check in onClick relies on this being the only view wired to this listener.
        cardViewOption.setOnClickListener(this)
    }

    /**
     * Every branch sets the visibility of both result views and the clickable state. A recycled
     * row therefore keeps nothing from the option it showed before.
     */
    fun bind(pollCardOptions: PollCardOptions) {
        with(pollCardOptions) {
            if (!title.isNullOrEmpty()) {
                textViewTitle.text = title
                textViewTitle.visible()
            } else {
                textViewTitle.gone()
            }
            when {
                // Int.MAX_VALUE only locks voting, and hides results a recycled row showed
                indexVote == Int.MAX_VALUE -> {
                    disableVote()
                    progressBar.gone()
                    textViewPercentage.gone()
                }
                indexVote != null -> {
                    disableVote()
                    // With indexVote = 2, only the row at adapter position 2 gets the winner
                    // drawable, and every other row gets the loser one.
                    progressBar.progressDrawable = if (indexVote == adapterPosition) {
                        ContextCompat.getDrawable(itemView.context, R.drawable.poll_card_layer_list_progress_winner)
                    } else {
                        ContextCompat.getDrawable(itemView.context, R.drawable.poll_card_layer_list_progress_loser)
                    }
                    // The bar truncates the percentage while the text keeps the decimals. For
                    // example, 66.7f fills the bar to 66 but the text shows "66.7". Both
                    // animations restart from zero on every bind.
                    animateProgress(progressBar, pollCardOptions.percentage)
                    animatePercentage(pollCardOptions.percentage, textViewPercentage)
                    progressBar.visible()
                    textViewPercentage.visible()
                }
                else -> {
                    progressBar.gone()
                    textViewPercentage.gone()
                    enableVote()
                }
            }
        }

    }

    override fun onClick(view: View?) {
        view?.also {
            if (it.id == R.id.poll_card_view_holder_option) {
                // Only the position is sent, so the listener must map it back to an option itself.
                onItemClickListener?.onItemClick(view, adapterPosition)
            }
        }
    }

    private fun animateProgress(progressBar: ProgressBar, percentage: Float) {
        // The "progress" property drives setProgress through reflection. The bar's maximum comes
        // from the layout.
        ObjectAnimator.ofInt(progressBar, "progress", 0, percentage.toInt()).apply {
            duration = ANIMATION_TIME
            interpolator = AccelerateDecelerateInterpolator()
        }.start()
    }

    private fun animatePercentage(percentage: Float, textView: TextView) {
        ValueAnimator.ofFloat(0f, percentage).apply {
            duration = ANIMATION_TIME
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                // The text is reformatted on every animation frame, so it counts up along with the
                // bar.
                textView.text = itemView.context.getString(
                    R.string.poll_card_text_view_percentage,
                    decimalFormat.format((it.animatedValue as Float))
                )
            }
        }.start()
    }

    /**
     * Both flags are set so the card takes taps and also draws in its enabled state.
     */
    private fun enableVote() {
        cardViewOption.isClickable = true
        cardViewOption.isEnabled = true
    }

    private fun disableVote(){
        cardViewOption.isClickable = false
        cardViewOption.isEnabled = false
    }

    companion object {
        /**
         * Both animations share this 600 ms duration, so the bar and the text finish together.
         */
        private const val ANIMATION_TIME = 600L
    }

}
