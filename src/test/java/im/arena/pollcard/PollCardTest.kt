/*
 * Robolectric tests that build a PollCard inside an activity and check what it shows. They cover
 * the title, the vote-count text, the background colour, one row per option, voting and locked
 * states, tap handling, saved state and the embedded header. Each test chains the card's setters
 * and then calls built(), which pumps the main looper until the list diff, layout and animations
 * settle. Views are then read through small helpers. Text lookups return null for any view that is
 * not VISIBLE, so assertNull means the view was hidden.
 */
package im.arena.pollcard

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcelable
import android.text.format.DateFormat
import android.util.SparseArray
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import im.arena.headercard.HeaderCard
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PollCardTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light)

    /**
     * Attaching the card lets it measure and lay out, which the RecyclerView needs before it
     * creates any row.
     */
    private fun card() = PollCard(context).also { activity.setContentView(it) }

    /**
     * Gives A 33.333, B 66.667 and C 0 (or 25/75/0 with a = 25), all sharing one indexVote.
     */
    private fun options(indexVote: Int?, a: Float = 33.333f) =
        listOf("A" to a, "B" to 100 - a, "C" to 0f).map { PollCardOptions(it.first, it.second, indexVote) }

    // Builds, waits for the list diff (a background thread), then for layout and animations.
    private fun PollCard.built() = apply {
        build()
        // Each sleep gives the diff thread time to post its result, and idle() runs it; 50 rounds
        // cap the wait at about half a second.
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // Advancing the clock one second lets delayed work and animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun PollCard.row(position: Int) = findViewById<RecyclerView>(R.id.poll_card_recycler_view_poll)
        .findViewHolderForAdapterPosition(position)!!.itemView

    private fun PollCard.bar(position: Int) = row(position).findViewById<ProgressBar>(R.id.poll_card_progress)

    private fun View.text(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /**
     * Fails with ClassCastException if the background is not a plain colour.
     */
    private fun View.color() = (background as ColorDrawable).color

    private fun View.tap() {
        // A down and up at (1, 1) form a click; the idle() runs the click the view posts.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun builtCardShowsTitleTotalColourAndOneRowPerItem() {
        val card = card().title("Who wins?").totalVote(3).colorCard("#FF0000").items(options(null)).built()
        assertEquals("Who wins?", card.text(R.id.poll_card_text_view_title))
        // Plural for 3 votes here, singular for 1 at the end of the next test.
        assertEquals("3 votes", card.text(R.id.poll_card_text_view_total_vote))
        assertEquals(Color.RED, card.color())
        assertEquals(3, card.findViewById<RecyclerView>(R.id.poll_card_recycler_view_poll).childCount)
    }

    @Test
    fun missingValuesHideTextsAndFallBackToWhite() {
        // Unlike the header, the card falls back to white for null, empty or any-case
        // "transparent".
        for (colour in listOf(null, "", "TRANSPARENT")) assertEquals(Color.WHITE, card().colorCard(colour).built().color())
        val card = card().title("").totalVote(0).built()
        assertNull(card.text(R.id.poll_card_text_view_title))
        assertNull(card.text(R.id.poll_card_text_view_total_vote))
        assertEquals("1 vote", card.totalVote(1).built().text(R.id.poll_card_text_view_total_vote))
    }

    @Test
    fun titleColourAndTotalSurviveSaveAndRestore() {
        val state = SparseArray<Parcelable>()
        // Both cards share id 7, because saved view state is keyed by id; neither card is attached
        // or built.
        PollCard(context).title("Who wins?").totalVote(2).colorCard("#00FF00").apply { id = 7 }.saveHierarchyState(state)
        val fresh = PollCard(context).apply { id = 7 }
        fresh.restoreHierarchyState(state)
        assertEquals("Who wins?", fresh.text(R.id.poll_card_text_view_title))
        assertEquals("2 votes", fresh.text(R.id.poll_card_text_view_total_vote))
        assertEquals(Color.GREEN, fresh.color())
    }

    @Test
    fun rowsShowResultsOnlyOnceVotedAndAfterEveryRebuild() {
        val card = card().items(options(null)).built()
        assertTrue(card.row(0).isEnabled && card.row(0).isClickable)
        assertNull(card.row(0).text(R.id.poll_card_text_view_percentage))
        assertFalse(card.bar(0).isShown)

        card.items(options(1)).built()
        // 33.333 is shown as "33.33%" with bar progress 33.
        assertEquals("33.33%", card.row(0).text(R.id.poll_card_text_view_percentage))
        assertEquals(33, card.bar(0).progress)
        // indexVote 0 marks row 0 as the winner; the other rows get the loser drawable and every
        // row is disabled.
        card.items(options(0, 25f)).built()
        for (position in 0..2) {
            assertFalse(card.row(position).isEnabled)
            assertTrue(card.bar(position).isShown)
            val drawable = if (position == 0) R.drawable.poll_card_layer_list_progress_winner else R.drawable.poll_card_layer_list_progress_loser
            assertEquals(drawable, shadowOf(card.bar(position).progressDrawable).createdFromResId)
        }

        // Int.MAX_VALUE locks the rows yet still hides percentage and bar.
        card.items(options(Int.MAX_VALUE)).built()
        assertFalse(card.row(1).isEnabled)
        assertNull(card.row(1).text(R.id.poll_card_text_view_percentage))
        assertFalse(card.bar(1).isShown)
    }

    @Test
    fun tappingAnUnvotedRowCallsTheListenerAndVotedOrLockedRowsCallNothing() {
        val taps = mutableListOf<Int>()
        val card = card().click(object : PollCardAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                taps += position
            }
        }).items(options(null)).built()
        card.row(2).tap()
        card.items(options(0)).built().row(2).tap()
        card.items(options(Int.MAX_VALUE)).built().row(1).tap()
        // Only the first tap, on unvoted row 2, reaches the listener; the voted and locked taps
        // add nothing.
        assertEquals(listOf(2), taps)
    }

    @Test
    fun headerShowsIconPeriodAndPostTimeAndTakesTheColourAtOnce() {
        val card = card().colorCard("#0000FF")
        val header = card.findViewById<HeaderCard>(R.id.poll_card_header)
        // The header takes the card colour before any build.
        assertEquals(Color.BLUE, header.color())
        // periodName wins over period, and "%d:%02d" with 45 and 7 gives "45:07".
        card.periodName("1st half").period("1H").time(45).timeSec(7).periodTimeFormat("%d:%02d").createdAt(1_700_000_000_000).built()
        assertNotNull(header.findViewById<ImageView>(R.id.header_card_image_view_icon).drawable)
        assertEquals("1st half 45:07", header.text(R.id.header_card_text_view_period))
        assertEquals(DateFormat.getTimeFormat(context).format(Date(1_700_000_000_000)), header.text(R.id.header_card_text_view_created_at))
    }

    @Test
    fun headerClockFallsBackToMinutesThenMatchTimeAndHidesEmptyLines() {
        // Mixed-case "Transparent" still leaves the header transparent.
        val card = card().colorCard("Transparent").period("1H").time(45).built()
        val header = card.findViewById<HeaderCard>(R.id.poll_card_header)
        assertEquals(Color.TRANSPARENT, header.color())
        assertEquals("1H 45'", header.text(R.id.header_card_text_view_period))
        assertEquals("1H 90'", card.time(null).matchTime(90).built().text(R.id.header_card_text_view_period))
        // With period, time and matchTime all null the period line is empty and hidden; createdAt
        // was never set, so the time line is hidden too.
        card.period(null).matchTime(null).built()
        assertNull(header.text(R.id.header_card_text_view_period))
        assertNull(header.text(R.id.header_card_text_view_created_at))
    }
}
