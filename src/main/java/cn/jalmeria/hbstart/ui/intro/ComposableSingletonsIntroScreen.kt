/*
 * Keeps two composable lambdas as object fields: a muted Text label for a RowScope slot, and a
 * pager page that renders one intro page by index.
 */
package cn.jalmeria.hbstart.ui.intro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.jalmeria.hbstart.ui.theme.muted

@Suppress("unused")
object ComposableSingletonsIntroScreen {
    internal val skipButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = "跳过",
            color = muted,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * introPages[index] throws if the pager asks for an index past the list's end, so the page
     * count must match that list's size.
     */
    internal val introPagerContent: @Composable (PagerScope.(Int) -> Unit) = @Composable { index ->
        IntroPageContent(page = introPages[index], index = index)
    }
}
