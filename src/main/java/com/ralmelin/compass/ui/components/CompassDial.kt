/*
 * Draws a compass face on a Compose Canvas whose rose, locked-heading marker and needle turn
 * against the heading, while the lubber index and a tilt bubble stay fixed on screen. The
 * composable keeps an unwrapped heading in a remembered array and animates toward it. Each frame
 * it paints the bezel and dial background first, then rotates the canvas by the negative animated
 * heading. Inside that rotation it calls the rose, marker and needle helpers in that order, so
 * later layers overlap earlier ones. It then restores the canvas and draws the unrotated index and
 * level bubble on top.
 */
package com.ralmelin.compass.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.ralmelin.compass.ui.theme.AccuracyGreen
import com.ralmelin.compass.ui.theme.CardinalCrimson
import com.ralmelin.compass.ui.theme.CardinalCrimsonDark
import com.ralmelin.compass.ui.theme.IvoryBackground
import com.ralmelin.compass.ui.theme.IvoryBorder
import com.ralmelin.compass.ui.theme.MarineGold
import com.ralmelin.compass.ui.theme.MarineGoldLight
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Compass dial drawn on a Canvas: a rotating rose with needle, a fixed lubber index
 * and a level bubble in the center hub.
 */
@Composable
fun CompassDial(
    azimuth: Float,         // Heading; the dial is rotated by its negative
    pitch: Float,           // Pitch for the center bubble level
    roll: Float,            // Roll for the center bubble level
    lockedHeading: Float?,  // If set, a gold marker is drawn on the dial at this heading
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    // Smoothly animate the azimuth for the rotating dial. The target moves by the shortest turn
    // to the new heading, so crossing north turns a few degrees, not the long way round.
    val azimuthTarget = remember { floatArrayOf(azimuth) }
    // Kotlin % keeps the sign, so (x % 360) lies in (-360, 360). Adding 540 makes it positive, and
    // the second % with -180 maps the step into [-180, 180). Example: target 350 and azimuth 10
    // gives (-340 + 540) % 360 - 180 = 20, so the target becomes 370 rather than dropping back to
    // 10. The target can grow past 360, which the rotation treats the same as its value mod 360.
    // An unchanged azimuth adds 0 on recomposition.
    azimuthTarget[0] += ((azimuth - azimuthTarget[0]) % 360f + 540f) % 360f - 180f
    // Each new target restarts the 80 ms tween from the current animated value, so frequent sensor
    // updates keep the dial moving without jumps.
    val animatedAzimuth by animateFloatAsState(
        targetValue = azimuthTarget[0],
        animationSpec = tween(durationMillis = 80),
        label = "azimuth_anim"
    )

    // The width is filled and aspectRatio(1f) makes the box square; the padding is then taken out
    // of that square.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // Theme colors are resolved once per composition and captured by the Canvas lambda and the
        // helper calls below.
        val rimColor = if (isDarkTheme) Color(0xFF132A20) else Color(0xFFE8DFC9)
        val bgColor = if (isDarkTheme) Color(0xFF0C1B14) else IvoryBackground
        val textColor = if (isDarkTheme) IvoryBackground else Color(0xFF1B3B2B)
        val tickMinor = if (isDarkTheme) Color(0xFF436B58) else Color(0xFF8FA799)
        val gridLines = if (isDarkTheme) Color(0xFF224A37) else Color(0xFFD4C8B0)

        // Compass dial canvas
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The radius is 95% of half the smaller side, leaving a margin for the index arrow. On
            // a 300 px canvas it is 142.5, so dialRadius is about 125.4 and the bezel band is
            // about 17 px wide.
            val radius = min(size.width, size.height) / 2f * 0.95f
            val center = Offset(size.width / 2f, size.height / 2f)
            val dialRadius = radius * 0.88f

            // Outer bezel
            drawCircle(
                color = rimColor,
                radius = radius,
                center = center
            )
            
            // Gold outer ring
            drawCircle(
                color = MarineGold,
                radius = radius,
                center = center,
                style = Stroke(width = 3.dp.toPx())
            )

            // Inner ring border
            drawCircle(
                color = gridLines,
                radius = dialRadius,
                center = center,
                style = Stroke(width = 1.dp.toPx())
            )

            // Dial background circle
            drawCircle(
                color = bgColor,
                radius = dialRadius,
                center = center
            )

            // ─── DRAW ROTATING COMPASS ROSE / NEEDLES ────────────────────────
            val rotationDegrees = -animatedAzimuth
            
            // The canvas state is saved so the rotation affects only the three rotated layers. The
            // size is saved as well and put back with it.
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                // Rotate entire dial surface layers
                drawContext.transform.rotate(rotationDegrees, pivot = center)
                
                // 1. Ticks and labels on the dial rose
                drawCompassRose(
                    center = center,
                    radius = dialRadius,
                    tickColor = textColor,
                    subTickColor = tickMinor,
                    isDarkTheme = isDarkTheme
                )

                // 2. Locked heading marker
                if (lockedHeading != null) {
                    // Because it is drawn in the rotated frame, the marker stays at its heading on
                    // the rose and turns with it. It is drawn after the ticks and before the
                    // needle.
                    drawLockedMarker(
                        center = center,
                        radius = dialRadius,
                        lockedHeading = lockedHeading
                    )
                }

                // 3. Needle (north half crimson, south half ivory)
                drawGeometricNeedle(
                    center = center,
                    needleLength = dialRadius * 0.68f,
                    needleWidth = dialRadius * 0.14f
                )
            } finally {
                // Restoring in finally means the fixed layers are drawn unrotated even if a
                // rotated layer throws.
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }

            // ─── FIXED ELEMENTS OUTSIDE ROTATION ─────────────────────────────
            
            // Fixed lubber index at the top of the bezel
            drawFixedLubberIndex(center, radius, dialRadius)
            
            // Float Level Bubble Inside the Center Hub
            drawCenterLevelBubble(
                center = center,
                pitch = pitch,
                roll = roll,
                maxRadius = dialRadius * 0.22f,
                isDarkTheme = isDarkTheme
            )
        }
    }
}

/**
 * Ticks are drawn through DrawScope and labels through the native canvas. Both share the canvas
 * rotation, so the labels turn with the dial instead of staying level.
 */
private fun DrawScope.drawCompassRose(
    center: Offset,
    radius: Float,
    tickColor: Color,
    subTickColor: Color,
    isDarkTheme: Boolean
) {
    // The Paint is built on every call. Its color and size are reset for each label before
    // drawing.
    val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    val nativeCanvas = drawContext.canvas.nativeCanvas
    
    // Draw circular tick marks (every 2 degrees)
    for (deg in 0 until 360 step 2) {
        // Subtracting 90 puts 0° at the top, and bearings run clockwise because screen y grows
        // downward. For deg 0, rad is -π/2, giving cos 0 and sin -1, which is straight up; deg 90
        // gives rad 0, which points right.
        val rad = (deg - 90.0) * Math.PI / 180.0
        val cosr = cos(rad).toFloat()
        val sinr = sin(rad).toFloat()
        
        // Of the 180 ticks, 12 are major (multiples of 30), 24 medium (other multiples of 10) and
        // 144 minor.
        val isMajor = deg % 30 == 0
        val isMedium = deg % 10 == 0 && !isMajor
        
        val tickLength = when {
            isMajor -> radius * 0.10f
            isMedium -> radius * 0.06f
            else -> radius * 0.035f
        }
        val strokeWidth = when {
            isMajor -> 2.5f
            isMedium -> 1.8f
            else -> 1.0f
        }
        val color = when {
            // The deg == 0 case is checked first, so north is crimson rather than the gold used
            // for the other majors.
            deg == 0 -> CardinalCrimson
            isMajor -> MarineGold
            isMedium -> tickColor.copy(alpha = 0.85f)
            else -> subTickColor.copy(alpha = 0.5f)
        }

        // Each tick runs inward from the dial edge by its length. A major tick spans 90% to 100%
        // of the radius.
        val start = Offset(
            x = center.x + (radius - tickLength) * cosr,
            y = center.y + (radius - tickLength) * sinr
        )
        val end = Offset(
            x = center.x + radius * cosr,
            y = center.y + radius * sinr
        )

        drawLine(color = color, start = start, end = end, strokeWidth = strokeWidth)

        if (isMajor) {
            // Labels sit at 77% of the radius, inside the innermost tick start.
            val textOffsetRadius = radius * 0.77f
            val textX = center.x + textOffsetRadius * cosr
            val textY = center.y + textOffsetRadius * sinr

            // Only the four cardinals get letters. Every other major gets its degree number, such
            // as "30".
            val (labelText, labelColorInt) = when (deg) {
                0 -> "N" to CardinalCrimson.toArgb()
                90 -> "E" to MarineGold.toArgb()
                180 -> "S" to tickColor.toArgb()
                270 -> "W" to MarineGold.toArgb()
                else -> deg.toString() to subTickColor.copy(alpha = 0.9f).toArgb()
            }

            textPaint.color = labelColorInt
            // Cardinal letters are 0.12 of the radius and numbers are 0.075 of it.
            textPaint.textSize = if (deg % 90 == 0) radius * 0.12f else radius * 0.075f

            // Baseline alignment
            val fontMetrics = textPaint.fontMetrics
            // Ascent is negative and descent positive, so half their sum is the baseline's
            // distance from the glyph middle. Example: ascent -20 and descent 5 give -15, so the
            // baseline goes 7.5 px below textY and the text is vertically centered there.
            val textBounds = fontMetrics.descent + fontMetrics.ascent
            
            nativeCanvas.drawText(labelText, textX, textY - textBounds / 2f, textPaint)
        }
    }
    
    // Faint inner guide circle
    drawCircle(
        color = subTickColor.copy(alpha = 0.25f),
        radius = radius * 0.45f,
        center = center,
        style = Stroke(width = 1f)
    )
}

/**
 * The needle is a diamond pointing to the dial's north in the rotated frame. Its tips are
 * ±needleLength from the center and its widest point is needleWidth across the center. Each half
 * is split into two triangles in a light and a dark shade, giving a faceted look. With dialRadius
 * 125.4 it is about 85 px long and 17.6 px wide.
 */
private fun DrawScope.drawGeometricNeedle(
    center: Offset,
    needleLength: Float,
    needleWidth: Float
) {
    val wHalf = needleWidth / 2f

    // North tip points up
    val northTip = Offset(center.x, center.y - needleLength)
    val leftPivot = Offset(center.x - wHalf, center.y)
    val rightPivot = Offset(center.x + wHalf, center.y)

    val northLeftPath = Path().apply {
        moveTo(northTip.x, northTip.y)
        lineTo(leftPivot.x, leftPivot.y)
        lineTo(center.x, center.y)
        close()
    }
    drawPath(northLeftPath, color = CardinalCrimson)

    val northRightPath = Path().apply {
        moveTo(northTip.x, northTip.y)
        lineTo(center.x, center.y)
        lineTo(rightPivot.x, rightPivot.y)
        close()
    }
    drawPath(northRightPath, color = CardinalCrimsonDark)

    // South tip points down
    val southTip = Offset(center.x, center.y + needleLength)
    
    val southLeftPath = Path().apply {
        moveTo(southTip.x, southTip.y)
        lineTo(leftPivot.x, leftPivot.y)
        lineTo(center.x, center.y)
        close()
    }
    drawPath(southLeftPath, color = IvoryBackground)

    val southRightPath = Path().apply {
        moveTo(southTip.x, southTip.y)
        lineTo(center.x, center.y)
        lineTo(rightPivot.x, rightPivot.y)
        close()
    }
    drawPath(southRightPath, color = IvoryBorder)
}

/**
 * The index is drawn outside the rotation, so it always marks the top of the screen where the
 * current heading sits. Its arrow tip is 4 dp inside the outer rim and its base is 8 dp outside
 * it.
 */
private fun DrawScope.drawFixedLubberIndex(center: Offset, radius: Float, dialRadius: Float) {
    val lubberY = center.y - radius
    
    // Top-hub arrow marker pointing down
    val arrowPath = Path().apply {
        moveTo(center.x, lubberY + 4.dp.toPx())
        lineTo(center.x - 7.dp.toPx(), lubberY - 8.dp.toPx())
        lineTo(center.x + 7.dp.toPx(), lubberY - 8.dp.toPx())
        close()
    }
    drawPath(arrowPath, color = CardinalCrimson)
    
    // Vertical line from the top index to the dial edge
    drawLine(
        color = MarineGold,
        start = Offset(center.x, center.y - radius),
        end = Offset(center.x, center.y - dialRadius),
        strokeWidth = 3.dp.toPx()
    )
}

/**
 * Uses the same -90° offset as the rose, so the heading lands on the matching tick. The tip is at
 * 98% of the radius and the base at 82%, spread ±0.05 rad, giving an outward-pointing triangle.
 */
private fun DrawScope.drawLockedMarker(
    center: Offset,
    radius: Float,
    lockedHeading: Float
) {
    val rad = (lockedHeading - 90f) * Math.PI / 180.0
    val cosr = cos(rad).toFloat()
    val sinr = sin(rad).toFloat()

    val tipRadius = radius * 0.98f
    val baseRadius = radius * 0.82f
    
    val tip = Offset(center.x + tipRadius * cosr, center.y + tipRadius * sinr)
    val ptA = Offset(center.x + baseRadius * cos(rad - 0.05).toFloat(), center.y + baseRadius * sin(rad - 0.05).toFloat())
    val ptB = Offset(center.x + baseRadius * cos(rad + 0.05).toFloat(), center.y + baseRadius * sin(rad + 0.05).toFloat())
    
    val lockMarkerPath = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(ptA.x, ptA.y)
        lineTo(ptB.x, ptB.y)
        close()
    }
    drawPath(
        path = lockMarkerPath,
        color = MarineGold
    )
}

/**
 * Everything here is sized from maxRadius: crosshairs at 60%, a target ring at 35%, and a bubble
 * of 0.2625·maxRadius.
 */
private fun DrawScope.drawCenterLevelBubble(
    center: Offset,
    pitch: Float,
    roll: Float,
    maxRadius: Float,
    isDarkTheme: Boolean
) {
    // Bubble frame around the hub
    drawCircle(
        color = MarineGold,
        radius = maxRadius,
        center = center,
        style = Stroke(width = 1.5f.dp.toPx())
    )
    
    // Fixed center marks crosshairs inside the spirit level
    drawLine(
        color = MarineGold.copy(alpha = 0.5f),
        start = Offset(center.x - maxRadius * 0.6f, center.y),
        end = Offset(center.x + maxRadius * 0.6f, center.y),
        strokeWidth = 1f
    )
    drawLine(
        color = MarineGold.copy(alpha = 0.5f),
        start = Offset(center.x, center.y - maxRadius * 0.6f),
        end = Offset(center.x, center.y + maxRadius * 0.6f),
        strokeWidth = 1f
    )
    
    // Target circle drawing
    val innerRingRadius = maxRadius * 0.35f
    drawCircle(
        color = MarineGold.copy(alpha = 0.4f),
        radius = innerRingRadius,
        center = center,
        style = Stroke(width = 1f)
    )

    // Calculate dynamic translation for the bubble
    val maxTiltDegree = 15f
    // The total tilt is clamped to 15° so the bubble cannot leave the frame, diagonally too.
    val tilt = sqrt(pitch * pitch + roll * roll)
    // The scale shrinks pitch and roll together so their combined length is at most 15 while
    // keeping direction. For pitch 24 and roll 18, tilt is 30 and the scale 0.5 gives 12 and 9.
    // Zero tilt keeps the scale at 1, which avoids dividing by zero.
    val tiltScale = if (tilt > maxTiltDegree) maxTiltDegree / tilt else 1f
    val clampedRoll = roll * tiltScale
    val clampedPitch = pitch * tiltScale
    
    // The travel is 0.65·maxRadius, so the bubble's far edge reaches at most 0.65 + 0.2625 =
    // 0.9125 of the frame radius. Positive roll moves the bubble right. Pitch is negated so
    // positive pitch moves it up, because screen y grows downward.
    val tx = (clampedRoll / maxTiltDegree) * (maxRadius - innerRingRadius)
    val ty = -(clampedPitch / maxTiltDegree) * (maxRadius - innerRingRadius)
    
    val bubbleCenter = Offset(center.x + tx, center.y + ty)
    
    // Balance status color (green when level, light gold otherwise)
    val isLevel = tilt < 2.0f
    val bubbleColor = if (isLevel) AccuracyGreen else MarineGoldLight
    
    drawCircle(
        color = bubbleColor,
        radius = innerRingRadius * 0.75f,
        center = bubbleCenter
    )
    
    // A dot in the dial background color at 35% of the ring radius hollows the bubble into a ring.
    drawCircle(
        color = if (isDarkTheme) Color(0xFF0C1B14) else IvoryBackground,
        radius = innerRingRadius * 0.35f,
        center = bubbleCenter
    )
}
