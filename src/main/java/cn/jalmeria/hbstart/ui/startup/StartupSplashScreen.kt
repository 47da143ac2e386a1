/*
 * Draws a full-screen white splash with a logo and version label, then tells the caller it is done
 * after a fixed delay. A keyed coroutine handles the timing, while a side effect paints the system
 * bars white with dark icons; nothing here restores the bars, so the next screen must set its own.
 */
package cn.jalmeria.hbstart.ui.startup

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

import cn.jalmeria.hbstart.BuildConfig
import cn.jalmeria.hbstart.R
import cn.jalmeria.hbstart.ui.theme.muted

import kotlinx.coroutines.delay

/**
 * If the splash leaves composition before the delay ends, the coroutine is cancelled and
 * onFinished is not called.
 */
@Composable
fun StartupSplashScreen(
    durationMillis: Long,
    onFinished: () -> Unit,
) {
    val view = LocalView.current
    // Keyed on durationMillis: a new value cancels the pending wait and starts a full new delay.
    LaunchedEffect(durationMillis) {
        delay(durationMillis)
        onFinished()
    }
    // White system bars with dark icons while the splash is shown
    SideEffect {
        // Runs after every successful composition; if the view's context is not itself an
        // Activity, the bars stay unchanged.
        val activity = view.context as? Activity ?: return@SideEffect
        activity.window.statusBarColor = android.graphics.Color.WHITE
        activity.window.navigationBarColor = android.graphics.Color.WHITE
        val controller = WindowCompat.getInsetsController(activity.window, view)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Height follows from width and ratio, about 196 / 1.777 ≈ 110 dp; a vertical bias of 0.36
        // puts the image 68% of the way down the free space.
        Image(
            painter = painterResource(id = R.drawable.startup_logo),
            contentDescription = "Meadowlark App",
            modifier = Modifier
                .width(196.dp)
                .aspectRatio(1.7768332f)
                .align(BiasAlignment(horizontalBias = 0f, verticalBias = 0.36f)),
            contentScale = ContentScale.Fit,
        )
        // Navigation bar padding keeps the label above the system bar, with 24 dp more beneath it.
        Text(
            text = "Meadowlark App · v${BuildConfig.VERSION_NAME}",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            color = muted,
            fontSize = 12.sp,
            letterSpacing = 0.2.sp,
        )
    }
}
