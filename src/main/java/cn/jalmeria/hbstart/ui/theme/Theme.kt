/*
 * Defines the app's palette as plain top-level Color values and maps some of them onto a Material
 * 3 light colour scheme. HBStartTheme applies that scheme with default typography, so composables
 * inside it read these colours through MaterialTheme. Code that runs outside composition can also
 * read the named values directly.
 */
package cn.jalmeria.hbstart.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 配色：暖白画布、墨色正文、珊瑚色强调（与 res/values/colors.xml 的 hb_* 及聊天页面的配色一致）。
// Plain Color values, since some are read outside composition (typeColor, Canvas draws).
val coral = Color(0xFFCC785C)
val coralActive = Color(0xFFA9583E)
val canvas = Color(0xFFFAF9F5)
val ink = Color(0xFF141413)
val body = Color(0xFF3D3D3A)
/**
 * An alias of body, so both names always give the same colour.
 */
val bodyText = body
val muted = Color(0xFF8E8B82)
val mutedSoft = Color(0xFFB5B1A8)
val stone = Color(0xFF6B6861)
val hairline = Color(0xFFE6DFD8)
val surfaceCard = Color(0xFFEFE9DE)
val surfaceCreamStrong = Color(0xFFE8DFCF)
val surfaceSoft = Color(0xFFF3EFE7)
val error = Color(0xFFC0392B)
val success = Color(0xFF2E7D4F)
val warning = Color(0xFFC77C12)
val accentTeal = Color(0xFF2A8C82)
val accentAmber = Color(0xFFD4A017)

/**
 * Only the listed roles are set; every other role keeps lightColorScheme's default, and the scheme
 * is built once for the whole app.
 */
private val HBColors = lightColorScheme(
    primary = coral,
    onPrimary = Color.White,
    secondary = accentTeal,
    onSecondary = Color.White,
    background = canvas,
    onBackground = ink,
    surface = canvas,
    onSurface = ink,
    surfaceVariant = surfaceCard,
    onSurfaceVariant = body,
    outline = hairline,
    error = error,
    onError = Color.White,
)

@Composable
fun HBStartTheme(content: @Composable () -> Unit) {
    // Typography() uses Material's default type scale; only the colours are customised.
    MaterialTheme(colorScheme = HBColors, typography = Typography(), content = content)
}
