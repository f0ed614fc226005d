package im.arena.pollcard

/**
 * indexVote: null before a vote; the winning row's index once voted; Int.MAX_VALUE locks voting
 * without showing results.
 */
data class PollCardOptions(
    val title: String?,
    val percentage: Float,
    val indexVote: Int?
)
