/*
 * Shows a swipeable intro sequence built from the introPages list and reports completion through a
 * single callback. IntroScreen owns the pager state and draws the skip button, the pager, the
 * progress dots and the advance button. All of these read the same currentPage, so they stay in
 * step whether the user swipes or taps. IntroPageContent renders one IntroPage: a logo layout when
 * year is null, and a dated timeline layout otherwise. Either the skip button or the final button
 * press ends the intro by calling onFinish.
 */
package cn.jalmeria.hbstart.ui.intro

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.R
import cn.jalmeria.hbstart.ui.motion.MotionEaseOut
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.hairline
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

import kotlinx.coroutines.launch

// The first page has no year and shows the logo; the rest form the timeline.
internal val introPages = listOf(
    IntroPage(
        null,
        "JALMERIA · 2026",
        "五年一程",
        "从一个实验室主页，到面向 AI+ 时代的统一门户。向左滑动，一起回顾 Jalmeria Start 的来路。",
    ),
    IntroPage(
        "2022",
        "起点",
        "实验室主页建立",
        "最初的 Jalmeria 汇集生物信息学工具链接，让常用资源更容易被实验室成员找到。",
    ),
    IntroPage(
        "2023",
        "连接",
        "云端与 AI 原型",
        "年初完成云端原型，实现仪器数据归档与多设备同步；4 月接入 GPT-3.5 和内部 ChatUI，开始探索 AI 助手。",
    ),
    IntroPage(
        "2024",
        "知识",
        "Wiki 与 AI+ 知识库",
        "实验资料逐步沉淀为 Wiki，并通过 FastGPT 建立可检索、可对话的实验室知识库。",
    ),
    IntroPage(
        "2025",
        "成熟",
        "计算平台走向稳定",
        "存储与计算分离、容器化工作流逐渐成熟；主页也进一步简化，日常入口变得更清晰。",
    ),
    IntroPage(
        "2026",
        "START",
        "Jalmeria Start",
        "应用、文章、实验资源、日程、通知与 AI 对话汇于一处。现在，从这里开始。",
    ),
)

@Composable
fun IntroScreen(onFinish: () -> Unit) {
    // The page count is passed as a lambda, so the pager reads introPages.size whenever it needs
    // the count. With six entries the valid pages are 0 to 5.
    val pagerState = rememberPagerState { introPages.size }
    val scope = rememberCoroutineScope()
    // Reading currentPage here makes the screen recompose when the current page changes, which
    // switches the button's label and its click behaviour together. With six pages, isLast is true
    // only on index 5.
    val isLast = pagerState.currentPage == introPages.lastIndex

    Surface(modifier = Modifier.fillMaxSize(), color = canvas) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Skip calls onFinish directly from any page, so the caller must handle the intro
                // ending before the last page is reached.
                TextButton(onClick = onFinish) {
                    Text("跳过", style = MaterialTheme.typography.labelSmall)
                }
            }

            // weight(1f) gives the pager all the height left after the top and bottom rows, so
            // both rows stay fixed while pages swipe between them.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f),
            ) { pageIndex ->
                IntroPageContent(page = introPages[pageIndex], index = pageIndex)
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp, vertical = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Progress dots
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Draws one dot per entry in introPages. Only the dot whose index equals
                    // currentPage is coral, so on page 2 the third dot lights and the other five
                    // use the hairline colour.
                    repeat(introPages.size) { i ->
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(if (i == pagerState.currentPage) coral else hairline),
                        )
                    }
                }
                Button(
                    onClick = {
                        if (isLast) {
                            onFinish()
                        } else {
                            // animateScrollToPage suspends, so it must run in a coroutine. The
                            // scope from rememberCoroutineScope is tied to this composable and is
                            // cancelled when the composable leaves the composition.
                            scope.launch {
                                // The target page is computed from currentPage at the moment of
                                // the tap. A 240 ms tween with MotionEaseOut sets the slide's
                                // duration and easing.
                                pagerState.animateScrollToPage(
                                    pagerState.currentPage + 1,
                                    animationSpec = tween(240, easing = MotionEaseOut),
                                )
                            }
                        }
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = coral,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(if (isLast) "开始使用" else "继续")
                }
            }
        }
    }
}

/**
 * Lays out one page as a left-aligned column. The index argument is used only for the counter pill
 * shown on dated pages.
 */
@Composable
internal fun IntroPageContent(page: IntroPage, index: Int) {
    // Each page keeps its own scroll state, so text taller than the page can be scrolled
    // vertically inside it.
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 30.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null year marks the opening page: it shows the logo in place of the year row, and the
        // check further down leaves out the counter pill.
        if (page.year == null) {
            Image(
                painter = painterResource(R.drawable.logo_1x1_bw),
                contentDescription = null,
                modifier = Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(22.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(28.dp))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = page.year,
                    color = coral,
                    style = MaterialTheme.typography.displayLarge,
                )
                // After the year text and an 18 dp gap, the weighted rule stretches across
                // whatever width of the row remains.
                Spacer(Modifier.width(18.dp))
                // Hairline rule
                Box(
                    modifier = Modifier
                        .height(1.dp)
                        .weight(1f)
                        .background(hairline),
                )
            }
            // Dated pages get a 42 dp gap below the year row, larger than the 28 dp gap under the
            // logo.
            Spacer(Modifier.height(42.dp))
        }

        Text(
            text = page.eyebrow,
            color = coral,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = page.title,
            color = ink,
            style = MaterialTheme.typography.displayLarge,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = page.body,
            color = muted,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyLarge,
        )

        // Repeats the null test above, so only timeline pages carry the counter.
        if (page.year != null) {
            Spacer(Modifier.height(36.dp))
            // A 999 dp corner radius exceeds half the pill's height, so the ends are fully rounded
            // whatever the text size.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = surfaceCard,
            ) {
                // Both numbers are zero-padded to two digits, and the total is lastIndex rather
                // than size, so the count leaves out the opening page. For example, the 2024 page
                // at index 3 reads "03  /  05".
                Text(
                    text = "${index.toString().padStart(2, '0')}  /  ${introPages.lastIndex.toString().padStart(2, '0')}",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
