/*
 * Draws a set of launcher icons and navigation glyphs as Compose composables, each painting vector
 * shapes directly onto a Canvas. Coordinates are fractions of the canvas size: the filled icons
 * use size.minDimension for both axes, while the glyphs scale x by width and y by height. Draw
 * calls paint in order, so anything drawn later covers earlier shapes. No state is shared between
 * the functions.
 */
package dev.zenvotia

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun SearchIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The icon fills a d-by-d square at the top-left of the canvas, so a 100x60 canvas gives
        // d=60 and leaves 40 pixels empty on the right.
        val d = size.minDimension
        val lensR = d * 0.28f
        val lensCx = d * 0.42f
        // The lens spans 0.14d to 0.70d. The handle starts at (0.60d, 0.60d), about 0.255d from
        // the lens center, which is inside the 0.28d radius, so the lens drawn later hides the
        // handle's inner end.
        val lensCy = d * 0.42f
        // Handle: dark outer stroke with a lighter inner stroke
        drawLine(
            color = Color(0xFF8FA2B3),
            start = Offset(d * 0.60f, d * 0.60f),
            end = Offset(d * 0.88f, d * 0.88f),
            strokeWidth = d * 0.15f,
            cap = StrokeCap.Round,
        )
        // This stroke is inset 0.02d at each end and is thinner, so the darker stroke beneath
        // shows as a rim around it.
        drawLine(
            color = Color(0xFFE4EDF4),
            start = Offset(d * 0.62f, d * 0.62f),
            end = Offset(d * 0.86f, d * 0.86f),
            strokeWidth = d * 0.06f,
            cap = StrokeCap.Round,
        )
        // The gradient center is offset from the lens center by about 0.71 lensR. The farthest
        // lens point therefore lies about 1.71 lensR from it, short of the 2.1 lensR gradient
        // radius, so the darkest stop is approached but never reached.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFFFBFDFF), Color(0xFFB9CCDC), Color(0xFF6E8598)),
                center = Offset(lensCx - lensR * 0.45f, lensCy - lensR * 0.55f),
                radius = lensR * 2.1f,
            ),
            radius = lensR,
            center = Offset(lensCx, lensCy),
        )
        // This ring's stroke is centered on lensR, so half of its width falls outside the lens.
        // The glint arc after it is concentric with a radius of 0.62 lensR, and its 195 to 260
        // degree sweep lies in the upper-left.
        drawCircle(
            color = Color(0xFFDCE8F2),
            radius = lensR,
            center = Offset(lensCx, lensCy),
            style = Stroke(d * 0.065f),
        )
        // Highlight glint on the lens
        drawArc(
            color = Color.White.copy(alpha = 0.60f),
            startAngle = 195f,
            sweepAngle = 65f,
            useCenter = false,
            topLeft = Offset(lensCx - lensR * 0.62f, lensCy - lensR * 0.62f),
            size = Size(lensR * 1.24f, lensR * 1.24f),
            style = Stroke(d * 0.04f, cap = StrokeCap.Round),
        )
    }
}

@Composable
fun AddApkIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // cx and cy sit at the middle of the d-square, not of the canvas.
        val d = size.minDimension; val cx = d / 2f; val cy = d / 2f
        // A radius of 0.44d leaves a 0.06d margin, and the off-center gradient lights the disc
        // from the upper left.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFF4B545A), Color(0xFF14181A)),
                center = Offset(cx - d * 0.16f, cy - d * 0.22f), radius = d * 0.85f,
            ),
            radius = d * 0.44f, center = Offset(cx, cy),
        )
        drawCircle(Color(0xFF77808A).copy(alpha = 0.75f), d * 0.44f, Offset(cx, cy), style = Stroke(d * 0.02f))
        // Downward arrow: head below the shaft
        val arrowW = d * 0.055f
        // The outline runs from the tip at cy+0.21d to the head wings at ±0.17d, then traces a
        // shaft 2·arrowW = 0.11d wide up to cy−0.20d. close() joins the last wing back to the tip.
        val arrow = Path().apply {
            moveTo(cx, cy + d * 0.21f)
            lineTo(cx - d * 0.17f, cy + d * 0.02f)
            lineTo(cx - arrowW, cy + d * 0.02f)
            lineTo(cx - arrowW, cy - d * 0.20f)
            lineTo(cx + arrowW, cy - d * 0.20f)
            lineTo(cx + arrowW, cy + d * 0.02f)
            lineTo(cx + d * 0.17f, cy + d * 0.02f)
            close()
        }
        // The gradient runs from the top of the shaft to the tip, so the arrow darkens toward its
        // point.
        drawPath(arrow, Brush.linearGradient(listOf(Color(0xFFC4F07B), Color(0xFF4E9B22)), Offset(cx, cy - d * 0.20f), Offset(cx, cy + d * 0.21f)))
        // The bar spans cy+0.27d to cy+0.325d, below the tip. Its corner radius of 0.028d is about
        // half its height, so the ends come out nearly round.
        drawRoundRect(Color(0xFF74B33C), Offset(cx - d * 0.18f, cy + d * 0.27f), Size(d * 0.36f, d * 0.055f), CornerRadius(d * 0.028f))
    }
}

@Composable
fun DataIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val d = size.minDimension; val cx = d / 2f; val cy = d / 2f
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFF4B545A), Color(0xFF14181A)),
                center = Offset(cx - d * 0.16f, cy - d * 0.22f), radius = d * 0.85f,
            ),
            radius = d * 0.44f, center = Offset(cx, cy),
        )
        drawCircle(Color(0xFF77808A).copy(alpha = 0.75f), d * 0.44f, Offset(cx, cy), style = Stroke(d * 0.02f))
        // Card shape with a clipped top-left corner
        val fL = cx - d * 0.19f; val fR = cx + d * 0.19f
        val fT = cy - d * 0.25f; val fB = cy + d * 0.25f
        // The clipped corner removes 0.10d along both the top and left edges.
        val fold = d * 0.10f
        val folder = Path().apply {
            moveTo(fL, fT + fold); lineTo(fL + fold, fT)
            lineTo(fR, fT); lineTo(fR, fB); lineTo(fL, fB); close()
        }
        drawPath(folder, Brush.linearGradient(listOf(Color(0xFFB9E3FF), Color(0xFF2C6E9E)), Offset(fL, fT), Offset(fR, fB)))
        // Contact pins along the top edge
        val rowW = d * 0.048f; val gap = d * 0.028f; val startX = fL + fold
        repeat(4) { i ->
            drawRoundRect(Color(0xFFE8C05A), Offset(startX + i * (rowW + gap), fT + d * 0.07f), Size(rowW, d * 0.09f), CornerRadius(d * 0.012f))
        }
    }
}

@Composable
fun SettingsIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val d = size.minDimension; val cx = d / 2f; val cy = d / 2f
        // One brush is shared by the teeth and the body so that their shading matches where they
        // meet.
        val gearBrush = Brush.linearGradient(listOf(Color(0xFFEDF1F4), Color(0xFF98A4AE)), Offset(d * 0.15f, d * 0.10f), Offset(d * 0.85f, d * 0.90f))
        val outerR = d * 0.40f
        // Eight gear teeth, rotated around the center
        repeat(8) { i ->
            withTransform({
                // Each tooth runs from cy−0.43d to cy−0.13d, so it sticks out 0.03d past outerR.
                // Rotating in 45-degree steps spaces the eight teeth evenly around the gear.
                rotate(i * 45f, Offset(cx, cy))
            }) {
                drawRoundRect(
                    gearBrush,
                    topLeft = Offset(cx - d * 0.075f, cy - outerR - d * 0.03f),
                    size = Size(d * 0.15f, d * 0.30f),
                    cornerRadius = CornerRadius(d * 0.03f),
                )
            }
        }
        // The body is drawn after the teeth and covers their inner ends.
        drawCircle(gearBrush, outerR, Offset(cx, cy))
        // This lighter disc is 0.38 outerR, and the dark 0.31 outerR disc drawn over it leaves a
        // thin ring around the hub.
        drawCircle(Color(0xFF5A646C), outerR * 0.38f, Offset(cx, cy))
        drawCircle(Color(0xFF1E2428), outerR * 0.31f, Offset(cx, cy))
        drawCircle(Color.White.copy(alpha = 0.50f), outerR, Offset(cx, cy), style = Stroke(d * 0.014f))
    }
}

@Composable
fun AppsIcon(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The margins add up to the full size: 0.07d + 0.86d + 0.07d = d.
        val d = size.minDimension; val pad = d * 0.07f; val inner = d * 0.86f
        drawRoundRect(
            brush = Brush.linearGradient(listOf(Color(0xFF66747F), Color(0xFF232B31)), Offset(d * 0.10f, d * 0.10f), Offset(d * 0.90f, d * 0.90f)),
            topLeft = Offset(pad, pad), size = Size(inner, inner), cornerRadius = CornerRadius(d * 0.14f),
        )
        drawRoundRect(Color.White.copy(alpha = 0.35f), Offset(pad, pad), Size(inner, inner), CornerRadius(d * 0.14f), style = Stroke(d * 0.014f))
        // 3x3 grid of dots
        val dotR = d * 0.048f; val spacing = d * 0.20f; val start = d * 0.30f
        repeat(3) { row -> repeat(3) { col ->
            drawCircle(Color(0xFFEFF4F8), dotR, Offset(start + col * spacing, start + row * spacing))
        }}
    }
}

@Composable
fun BackGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The x and y positions scale separately, so the glyph stretches with the aspect ratio,
        // while the stroke width follows the shorter side.
        val w = size.width; val h = size.height; val s = size.minDimension; val stroke = s * 0.11f
        val col = Color(0xFFE8E8E8)
        // The chevron's point is at (0.30w, 0.50h), its arms reach back to 0.74w, and the shaft
        // extends to 0.80w.
        val mx = w * 0.30f; val my = h * 0.50f; val arm = w * 0.74f
        drawLine(col, Offset(arm, h * 0.20f), Offset(mx, my), stroke, cap = StrokeCap.Round)
        drawLine(col, Offset(mx, my), Offset(arm, h * 0.80f), stroke, cap = StrokeCap.Round)
        drawLine(col, Offset(mx, my), Offset(w * 0.80f, my), stroke, cap = StrokeCap.Round)
    }
}

@Composable
fun HomeGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height; val stroke = size.minDimension * 0.11f
        val col = Color(0xFFE8E8E8)
        // Roof and walls as two subpaths of one outline
        val roof = Path().apply {
            moveTo(w * 0.16f, h * 0.47f); lineTo(w * 0.50f, h * 0.20f); lineTo(w * 0.84f, h * 0.47f)
            // moveTo starts a second open subpath for the walls and floor. It begins at 0.44h just
            // under the eaves and leaves the top open.
            moveTo(w * 0.24f, h * 0.44f); lineTo(w * 0.24f, h * 0.80f); lineTo(w * 0.76f, h * 0.80f); lineTo(w * 0.76f, h * 0.44f)
        }
        // Round joins soften the roof peak and the floor corners.
        drawPath(roof, col, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
fun RecentsGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height; val stroke = size.minDimension * 0.085f
        val cr = CornerRadius(size.minDimension * 0.08f)
        // The back card is dimmer and drawn first.
        drawRoundRect(Color(0xFFB4B4B4), Offset(w * 0.12f, h * 0.32f), Size(w * 0.56f, h * 0.40f), cr, style = Stroke(stroke))
        // Both cards are outlines only, so the back card's edges stay visible inside the front
        // one, which is offset up and to the right.
        drawRoundRect(Color(0xFFE8E8E8), Offset(w * 0.30f, h * 0.24f), Size(w * 0.58f, h * 0.44f), cr, style = Stroke(stroke))
    }
}
