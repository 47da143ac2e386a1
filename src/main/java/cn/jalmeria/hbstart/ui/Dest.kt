/*
 * Sealed set of screens outside the tabs, so a `when` over Dest can cover every case; objects take
 * no arguments, and data classes carry an id.
 */
package cn.jalmeria.hbstart.ui

/** Non-tab destinations. */
sealed class Dest {
    object None : Dest()
    data class Announcement(val id: Long) : Dest()
    data class Article(val id: Long) : Dest()
    data class Resource(val id: Long) : Dest()
    object Expense : Dest()
    object Calendar : Dest()
    object Settings : Dest()
    object Submit : Dest()
    object FormCollector : Dest()
    /**
     * As a data class, two destinations are equal only when both path and title match.
     */
    data class InternalApp(val path: String, val title: String) : Dest()
    object Chat : Dest()
}
