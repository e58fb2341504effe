/*
 * Draws a full-screen launch splash from an app name, an icon path and the current launch stage.
 * The overload taking ApkInfo only unpacks its label and icon path and hands them to the second
 * overload. Whether the label is null decides between the app's icon and the placeholder. The
 * stage is mapped to a string resource by statusOf. The spinner drives its own endless animation,
 * so callers only recompose when the label, icon or stage changes.
 */
package dev.zenvotia

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

// Splash shown while an APK launches. With app info it shows the app's icon
// and name; without it, an "A" placeholder and "Zenvotia". Below them a spinning
// progress ring and the current launch stage.
@Composable
fun LaunchScreen(app: ApkInfo?, stage: LaunchStage, modifier: Modifier = Modifier) =
    LaunchScreen(app?.label, app?.iconPath, stage, modifier)

// Shared implementation: takes the name and icon path directly.
@Composable
fun LaunchScreen(label: String?, iconPath: String?, stage: LaunchStage, modifier: Modifier = Modifier) {
    // The content width is capped at 320dp and centred, so on wide screens the icon, name and
    // status stay in a narrow column in the middle.
    Box(modifier = modifier.fillMaxSize().background(HoloBlack), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 320.dp).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The branch keys on the label alone, so a label with a null iconPath still goes to
            // AppIcon, and the null path is passed on unchanged.
            if (label != null) {
                AppIcon(iconPath, label, Modifier.size(72.dp))
            } else {
                // No app info: show an "A" in place of the icon.
                Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                    Text("A", color = HoloText, fontSize = 34.sp, fontFamily = FontFamily.SansSerif)
                }
            }
            Spacer(Modifier.height(18.dp))
            // With one line and an ellipsis, a long app name is cut short instead of wrapping and
            // pushing the status row down.
            Text(
                label ?: "Zenvotia", color = HoloText, fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                HoloSpinner(Modifier.size(28.dp))
                Spacer(Modifier.width(12.dp))
                // The stage becomes a resource id through statusOf, so the shown text follows the
                // device locale.
                Text(
                    stringResource(statusOf(stage)),
                    color = HoloDim, fontSize = 13.sp, fontFamily = FontFamily.SansSerif
                )
            }
        }
    }
}

// Rotating ring of 12 radial dashes whose alpha fades along the sweep.
@Composable
private fun HoloSpinner(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // The angle climbs linearly from 0 to 360 over 900 ms and then restarts, giving one full turn
    // every 0.9 s. Because 0 and 360 degrees are the same direction, the restart causes no visible
    // jump.
    val angle by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing)),
        label = "angle"
    )
    Canvas(modifier = modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // Each dash runs from 22% to 48% of the smaller side, measured out from the centre. On a
        // 100 px canvas, that is from 22 px to 48 px.
        val rIn = size.minDimension * 0.22f
        val rOut = size.minDimension * 0.48f
        val n = 12
        for (i in 0 until n) {
            // Dash i sits i × 30 degrees past the current angle, so the 12 dashes are evenly
            // spaced around the circle.
            val a = Math.toRadians((i * (360f / n) + angle).toDouble())
            val dx = cos(a).toFloat(); val dy = sin(a).toFloat()
            // Older cells dimmer so the head of the sweep leads.
            val alpha = i.toFloat() / (n - 1) * 0.85f + 0.15f
            drawLine(
                HoloBlue.copy(alpha = alpha),
                c + Offset(dx, dy) * rIn, c + Offset(dx, dy) * rOut,
                strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Because the when is used as the return value, it must cover every stage, so any new LaunchStage
 * needs a branch here before the code compiles.
 */
private fun statusOf(stage: LaunchStage): Int = when (stage) {
    LaunchStage.DEX_READ -> R.string.launch_dex_read
    LaunchStage.DEX_REWRITE -> R.string.launch_dex_rewrite
    LaunchStage.DEX_WRITE -> R.string.launch_dex_write
    LaunchStage.NATIVE -> R.string.launch_native
    LaunchStage.RESOURCES -> R.string.launch_resources
    // SURFACE, ACTIVITY and READY all share one "starting" message, and PREPARE and DEX share the
    // "preparing" one.
    LaunchStage.SURFACE, LaunchStage.ACTIVITY, LaunchStage.READY -> R.string.launch_starting
    LaunchStage.PREPARE, LaunchStage.DEX -> R.string.launch_preparing
}
