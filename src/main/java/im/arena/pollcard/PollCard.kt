/*
 * A white, full-width ConstraintLayout card that shows a poll: a HeaderCard, an optional title, an
 * optional total-vote line and a RecyclerView of options fed by a PollCardAdapter. The chained
 * setters work in two ways: items, totalVote, colorCard and title store values in fields that take
 * effect only when build() runs, while the header setters push their values into the HeaderCard at
 * once. build() applies the stored values and submits the options to the adapter. Title, colorCard
 * and totalVote survive a state save through a Bundle, and restoring calls build() again.
 */
package im.arena.pollcard

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.arena.commons.gone
import im.arena.commons.visible
import im.arena.headercard.HeaderCard

@Keep
class PollCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defStyle), PollCardAdapter.OnItemClickListener {

    /**
     * Created once in init and kept for the view's lifetime; each build() hands it the current
     * options list.
     */
    private val pollCardAdapter: PollCardAdapter
    private var onItemClickListener: PollCardAdapter.OnItemClickListener? = null
    private var pollCardOptions: List<PollCardOptions> = emptyList()

    /**
     * build() shows the total-vote line only when this is above zero.
     */
    private var totalVote: Int = 0
    private var colorCard: String? = null
    private var title: String? = null

    companion object {
        /**
         * Compared with the lowercased colorCard, so "Transparent" and "TRANSPARENT" also fall
         * back to white.
         */
        private const val TRANSPARENT = "transparent"
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_TITLE = "instanceStateTitle"
        private const val INSTANCE_STATE_TOTAL_VOTE = "instanceStateTotalVote"
        private const val INSTANCE_STATE_COLOR_CARD = "instanceStateColorCard"
    }

    /**
     * The layout must be inflated first, because every findViewById below and in build() looks
     * inside it.
     */
    init {
        inflate(context, R.layout.poll_card, this)
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        pollCardAdapter = PollCardAdapter()
        val recyclerPoll: RecyclerView = findViewById(R.id.poll_card_recycler_view_poll)
        recyclerPoll.layoutManager = LinearLayoutManager(context)
        recyclerPoll.adapter = pollCardAdapter
    }

    /**
     * The superclass state is nested under its own key so that restore can unwrap it. Options and
     * header values are not part of this Bundle.
     */
    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
            putString(INSTANCE_STATE_TITLE, title)
            putString(INSTANCE_STATE_COLOR_CARD, colorCard)
            putInt(INSTANCE_STATE_TOTAL_VOTE, totalVote)
        }
    }

    /**
     * A state that is not a Bundle skips both the field restore and the super call, but build()
     * still runs with the values currently held.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        (state as? Bundle)?.also {
            title = it.getString(INSTANCE_STATE_TITLE)
            colorCard = it.getString(INSTANCE_STATE_COLOR_CARD)
            totalVote = it.getInt(INSTANCE_STATE_TOTAL_VOTE)
            // Only the nested state is passed to super, because View's own restore rejects a state
            // that is not the kind it saved.
            super.onRestoreInstanceState(it.getParcelable(INSTANCE_STATE_KEY))
        }
        build()
    }

    override fun onItemClick(view: View, position: Int) {
        onItemClickListener?.onItemClick(view, position)
    }

    /**
     * The list reaches the adapter only on the next build().
     */
    fun items(pollCardOptions: List<PollCardOptions>): PollCard = apply {
        this.pollCardOptions = pollCardOptions
    }

    /**
     * The listener goes straight to the adapter, so it works without a build().
     */
    fun click(onItemClickListener: PollCardAdapter.OnItemClickListener): PollCard = apply {
        pollCardAdapter.setOnItemClickListener(onItemClickListener)
    }

    fun totalVote(totalVote: Int): PollCard = apply {
        this.totalVote = totalVote
    }

    /**
     * The header is coloured immediately, while the card background picks up the colour only in
     * build().
     */
    fun colorCard(colorCard: String?): PollCard = apply {
        findViewById<HeaderCard>(R.id.poll_card_header).colorCard(colorCard)
        this.colorCard = colorCard
    }

    fun title(title: String?): PollCard = apply {
        this.title = title
    }

    /**
     * Values reach the HeaderCard now, and the header's build() inside build() applies them.
     */
    fun periodName(periodName:String?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).periodName(periodName)
    }

    fun period(period:String?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).period(period)
    }

    fun time(time:Int?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).time(time)
    }
    fun timeSec(timeSec:Int?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).timeSec(timeSec)
    }

    fun periodTimeFormat(periodTimeFormat:String?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).periodTimeFormat(periodTimeFormat)
    }

    fun matchTime(matchTime:Int?): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).matchTime(matchTime)
    }

    fun createdAt(createdAt:Long): PollCard = apply{
        findViewById<HeaderCard>(R.id.poll_card_header).createdAt(createdAt)
    }

    /**
     * Call this after the setters. Calling it again re-applies the stored values and re-submits
     * the same list.
     */
    fun build() {
        setBackgroundColor(builderBackgroundColor(colorCard))
        findViewById<HeaderCard>(R.id.poll_card_header).iconDrawable(R.drawable.poll_card_vector_poll).build()
        findViewById<AppCompatTextView>(R.id.poll_card_text_view_title).run {
            if (!title.isNullOrEmpty()) {
                text = title
                visible()
            } else {
                gone()
            }
        }
        findViewById<AppCompatTextView>(R.id.poll_card_text_view_total_vote).run {
            if (totalVote > 0) {
                // The plural form is chosen by totalVote, and the same number is formatted into
                // the text. For example, 1 and 5 can use different wordings.
                this.text = context.resources.getQuantityString(R.plurals.poll_card_text_view_total_vote, totalVote, totalVote)
                visible()
            } else {
                gone()
            }
        }
        pollCardAdapter.submitList(pollCardOptions)
    }

    // Falls back to white when no color is given or the color is "transparent".
    private fun builderBackgroundColor(colorCard: String?) = if (!colorCard.isNullOrEmpty() && colorCard.toLowerCase() != TRANSPARENT) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so only
        // "#RRGGBB", "#AARRGGBB" or a known colour name works here.
        Color.parseColor(colorCard)
    } else {
        ContextCompat.getColor(context, android.R.color.white)
    }

}
