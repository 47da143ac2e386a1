/*
 * Shared Compose motion helpers: three easing curves, a reduced-motion check, a press-scale click
 * modifier, a content cross-fade, and two show/hide wrappers. Each composable reads
 * rememberReducedMotion itself and, when it returns true, replaces slides, scaling and size
 * changes with short fades. In every transition here, entering runs longer than exiting.
 */
package cn.jalmeria.hbstart.ui.motion

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role

/**
 * MotionEaseOut drives most tweens in this file; MotionEaseDrawer is used only for the bottom
 * bar's vertical slides.
 */
internal val MotionEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
internal val MotionEaseInOut = CubicBezierEasing(0.77f, 0f, 0.175f, 1f)
internal val MotionEaseDrawer = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)

// Animations count as disabled when the system animator duration scale is 0.
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the setting is read once per context rather than on each recomposition;
    // a system change while composed is only picked up when the context changes. A missing setting
    // defaults to 1f, and any thrown error falls back to false, so both count as motion allowed.
    return remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

@Composable
internal fun Modifier.motionClickable(
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier {
    // The same source is given to clickable below and observed here, so the press state clickable
    // reports is what drives the scale.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val reducedMotion = rememberReducedMotion()
    // Shrinks to 0.98 only when enabled, pressed and motion allowed; a disabled or reduced-motion
    // item stays at 1f. The duration follows the press: 100 ms going down, 160 ms springing back.
    val scale by animateFloatAsState(
        targetValue = if (!enabled || !pressed || reducedMotion) 1f else 0.98f,
        animationSpec = tween(
            durationMillis = if (pressed) 100 else 160,
            easing = MotionEaseOut,
        ),
        label = "press scale",
    )

    // scale is read inside the layer block, so animation frames update the drawn layer without
    // recomposing; layer scaling also leaves the layout size and touch area unchanged.
    return graphicsLayer {
        val transformScale = scale
        scaleX = transformScale
        scaleY = transformScale
    }.clickable(
        interactionSource = interactionSource,
        indication = LocalIndication.current,
        enabled = enabled,
        role = role,
        onClick = onClick,
    )
}

@Composable
internal fun <T> MotionFadeThrough(
    targetState: T,
    modifier: Modifier = Modifier,
    label: String = "content transition",
    content: @Composable (T) -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    // Normally the new content fades in over 180 ms while growing from 98.5% size, as the old
    // content fades out over 100 ms. Reduced motion uses plain 120 ms and 90 ms fades. The lambda
    // passes AnimatedContent's state, so the outgoing copy keeps rendering its old value.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = {
            if (reducedMotion) {
                fadeIn(tween(120, easing = MotionEaseOut)) togetherWith
                    fadeOut(tween(90, easing = MotionEaseOut))
            } else {
                (
                    fadeIn(tween(180, easing = MotionEaseOut)) +
                        scaleIn(
                            animationSpec = tween(180, easing = MotionEaseOut),
                            initialScale = 0.985f,
                        )
                    ) togetherWith fadeOut(tween(100, easing = MotionEaseOut))
            }
        },
        label = label,
    ) { state ->
        content(state)
    }
}

@Composable
internal fun MotionBottomBar(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    // Offsets of fullHeight start the bar exactly one bar-height below its place, so it rises
    // fully into view over 240 ms and leaves the same way over 180 ms.
    val enter: EnterTransition = if (reducedMotion) {
        fadeIn(tween(120, easing = MotionEaseOut))
    } else {
        fadeIn(tween(180, easing = MotionEaseOut)) +
            slideInVertically(
                animationSpec = tween(240, easing = MotionEaseDrawer),
                initialOffsetY = { fullHeight -> fullHeight },
            )
    }
    val exit: ExitTransition = if (reducedMotion) {
        fadeOut(tween(90, easing = MotionEaseOut))
    } else {
        fadeOut(tween(140, easing = MotionEaseOut)) +
            slideOutVertically(
                animationSpec = tween(180, easing = MotionEaseDrawer),
                targetOffsetY = { fullHeight -> fullHeight },
            )
    }
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
    ) {
        content()
    }
}

@Composable
internal fun MotionExpandVisibility(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    val reducedMotion = rememberReducedMotion()
    // Expanding and shrinking change the measured height, so neighbouring layout moves with the
    // animation; the reduced path only fades, so the space is taken at full height at once.
    val enter: EnterTransition = if (reducedMotion) {
        fadeIn(tween(120, easing = MotionEaseOut))
    } else {
        fadeIn(tween(160, easing = MotionEaseOut)) +
            expandVertically(tween(180, easing = MotionEaseOut))
    }
    val exit: ExitTransition = if (reducedMotion) {
        fadeOut(tween(90, easing = MotionEaseOut))
    } else {
        fadeOut(tween(120, easing = MotionEaseOut)) +
            shrinkVertically(tween(140, easing = MotionEaseOut))
    }
    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
    ) {
        content()
    }
}
