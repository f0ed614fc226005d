/*
 * A compound view that inflates the header layout and is set up through chained setters. Apart
 * from colorCard, which paints the background at once, the setters only store values. build()
 * reads them all to set the icon, compose the period line from a period label and a clock, and
 * show the post time. Setters can be called again before a later build(). Each build() derives
 * every text from the current fields and hides any line that comes out empty.
 */
package im.arena.headercard

import android.content.Context
import android.graphics.Color
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import im.arena.commons.gone
import im.arena.commons.visible
import java.util.Date

@Keep
class HeaderCard @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attributeSet, defStyle) {

    private var iconDrawable: Int = 0
    /**
     * When null or empty, period is used in the period line instead.
     */
    private var periodName: String? = null
    private var period: String? = null
    /**
     * Whole minutes for the clock; when null, the clock falls back to matchTime.
     */
    private var time: Int? = null
    private var timeSec: Int? = null
    /**
     * Pattern applied to time and then seconds, e.g. "%d:%02d" with 45 and 7 gives "45:07".
     */
    private var periodTimeFormat: String? = null
    private var matchTime: Int? = null
    /**
     * Epoch milliseconds of the post; 0 means unset and hides the created-at line.
     */
    private var createdAt: Long = 0

    init {
        inflate(context, R.layout.header_card, this)
    }

    // Null, empty or "transparent" (in any case) leave the header transparent.
    fun colorCard(colorCard: String?): HeaderCard = apply {
        // Any other string goes to Color.parseColor, which throws IllegalArgumentException on text
        // it cannot read, e.g. "#0000FF" works but "blue-ish" fails.
        setBackgroundColor(
            if (!colorCard.isNullOrEmpty() && colorCard.lowercase() != "transparent") Color.parseColor(colorCard)
            else Color.TRANSPARENT
        )
    }

    fun iconDrawable(iconDrawable: Int): HeaderCard = apply {
        this.iconDrawable = iconDrawable
    }

    fun periodName(periodName: String?): HeaderCard = apply {
        this.periodName = periodName
    }

    fun period(period: String?): HeaderCard = apply {
        this.period = period
    }

    fun time(time: Int?): HeaderCard = apply {
        this.time = time
    }

    fun timeSec(timeSec: Int?): HeaderCard = apply {
        this.timeSec = timeSec
    }

    fun periodTimeFormat(periodTimeFormat: String?): HeaderCard = apply {
        this.periodTimeFormat = periodTimeFormat
    }

    fun matchTime(matchTime: Int?): HeaderCard = apply {
        this.matchTime = matchTime
    }

    fun createdAt(createdAt: Long): HeaderCard = apply {
        this.createdAt = createdAt
    }

    fun build() {
        findViewById<ImageView>(R.id.header_card_image_view_icon).setImageResource(iconDrawable)
        // Missing seconds count as 0.
        val clock = when {
            // With no minutes, matchTime 90 gives "90'"; if both are null the clock is null and
            // drops out below.
            time == null -> matchTime?.let { "$it'" }
            // Without a pattern the clock is bare minutes, so 45 gives "45'".
            periodTimeFormat.isNullOrEmpty() -> "$time'"
            else -> periodTimeFormat!!.format(time, timeSec ?: 0)
        }
        // Null or empty parts are dropped before joining, so "1H" with "45'" gives "1H 45'", and
        // nothing at all gives "", which hides the line.
        val periodLine = listOf(periodName?.ifEmpty { null } ?: period, clock)
            .filterNot { it.isNullOrEmpty() }
            .joinToString(" ")
        findViewById<AppCompatTextView>(R.id.header_card_text_view_period).run {
            if (periodLine.isNotEmpty()) {
                text = periodLine
                visible()
            } else {
                gone()
            }
        }
        findViewById<AppCompatTextView>(R.id.header_card_text_view_created_at).run {
            if (createdAt != 0L) {
                // Uses the device's 12/24-hour setting and local time zone.
                text = DateFormat.getTimeFormat(context).format(Date(createdAt))
                visible()
            } else {
                gone()
            }
        }
    }
}
