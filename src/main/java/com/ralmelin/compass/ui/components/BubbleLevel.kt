/*
 * Draws a spirit-level screen from pitch and roll angles in degrees: a round bull's-eye dish, two
 * straight tube gauges and buttons to freeze a reading or set a zero reference. BubbleLevelView
 * keeps the zero offsets and the hold flag in remembered Compose state, derives effective pitch
 * and roll from them, and feeds those values both to its own Canvas and to TubularGauge, once per
 * axis. New pitch or roll inputs recompose the whole view, but while a reading is held the
 * incoming angles are ignored. Dark or light colours are picked from the isDarkTheme flag, not
 * from the Material colour scheme.
 */
package com.ralmelin.compass.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.compass.ui.theme.AccuracyGreen
import com.ralmelin.compass.ui.theme.IvoryBackground
import com.ralmelin.compass.ui.theme.MarineGold
import com.ralmelin.compass.ui.theme.MarineGoldLight
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * pitch and roll are taken as degrees. All state below lives in remember, so it survives
 * recomposition but not leaving the composition, and it is not saved across configuration changes.
 */
@Composable
fun BubbleLevelView(
    pitch: Float, // degrees
    roll: Float,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    // A pair of exact zeros means "not calibrated". The status text and both branches of the
    // calibrate button test this exact pair, so capturing a raw reading of exactly 0,0 leaves the
    // view in the uncalibrated state.
    var zeroPitchOffset by remember { mutableFloatStateOf(0f) }
    var zeroRollOffset by remember { mutableFloatStateOf(0f) }
    // heldPitch and heldRoll store values that already have the zero offset subtracted, so
    // changing the offsets while held does not move the frozen reading.
    var isHeld by remember { mutableStateOf(false) }
    var heldPitch by remember { mutableFloatStateOf(0f) }
    var heldRoll by remember { mutableFloatStateOf(0f) }

    // Derived offsets applied
    val effectivePitch = if (isHeld) heldPitch else pitch - zeroPitchOffset
    // Example: raw pitch 3.2 with zeroPitchOffset 1.0 gives effectivePitch 2.2. While held, the
    // live pitch and roll have no effect at all.
    val effectiveRoll = if (isHeld) heldRoll else roll - zeroRollOffset

    // Total tilt magnitude (absolute tilt degree)
    val totalTilt = sqrt(effectivePitch * effectivePitch + effectiveRoll * effectiveRoll)
    // totalTilt is the Euclidean magnitude of the two axes. For example, pitch 0.3 and roll 0.4
    // give exactly 0.5, which fails the strict < test and so counts as not level.
    val isNearLevel = totalTilt < 0.5f

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Status Indicator header
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isNearLevel) AccuracyGreen.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = if (isNearLevel) "SURFACE LEVEL" else "TILT DETECTED",
                        color = if (isNearLevel) AccuracyGreen else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Priority order: a held reading wins over the calibration state, so a
                    // calibrated view that is also held shows "Reading Held".
                    Text(
                        text = if (isHeld) "Reading Held" else if (zeroPitchOffset == 0f && zeroRollOffset == 0f) "Factory Orientation" else "Calibrated to Surface",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(if (isNearLevel) AccuracyGreen else MarineGold),
                    contentAlignment = Alignment.Center
                ) {
                    // Locale.US keeps the decimal separator a dot on every device locale. The
                    // value is always non-negative because it is a magnitude.
                    Text(
                        text = String.format(Locale.US, "%.1f°", totalTilt),
                        color = Color.Black,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Main Bubble Level Dish
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .aspectRatio(1f),
            contentAlignment = Alignment.Center
        ) {
            // These colours depend only on isDarkTheme, so passing a flag that does not match the
            // active theme mixes palettes.
            val dialFaceColor = if (isDarkTheme) Color(0xFF0C1B14) else IvoryBackground
            val ringColor = if (isDarkTheme) Color(0xFF1E4031) else Color(0xFFD4C8B0)

            Canvas(modifier = Modifier.fillMaxSize()) {
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // The radius uses only the width. The parent's aspectRatio(1f) makes the box
                // square, so the width matches the height. The 0.92 factor leaves room so the 3dp
                // border stroke is not clipped.
                val maxRadius = size.width / 2f * 0.92f

                // 1. Draw background circle of dial
                drawCircle(
                    color = if (isDarkTheme) Color(0xFF132A20) else Color(0xFFE8DFC9),
                    radius = maxRadius,
                    center = Offset(centerX, centerY)
                )
                
                // dial outer border ring
                drawCircle(
                    color = MarineGold,
                    radius = maxRadius,
                    center = Offset(centerX, centerY),
                    style = Stroke(width = 3.dp.toPx())
                )

                // Inner dial face
                drawCircle(
                    color = dialFaceColor,
                    radius = maxRadius * 0.95f,
                    center = Offset(centerX, centerY)
                )

                // 2. Draw the concentric calibration guide distance circles
                val degreeSteps = listOf(2f, 5f, 10f, 15f) // scale angles where the bubble will go
                // maxAngle maps to 0.85 × maxRadius, and each guide ring sits at maxRadius × 0.85
                // × step / 15. For example, the 5° ring is at about 0.283 × maxRadius and the 15°
                // ring is at 0.85 × maxRadius.
                val maxAngle = 15f // at level 15 degrees, bubble hits the outside boundary ring

                // The 2° ring is drawn heavier. These stroke widths are raw pixels, not dp, so
                // they look thinner on denser screens.
                degreeSteps.forEach { step ->
                    val ringRadius = maxRadius * 0.85f * (step / maxAngle)
                    drawCircle(
                        color = ringColor,
                        radius = ringRadius,
                        center = Offset(centerX, centerY),
                        style = Stroke(width = if (step == 2f) 2f else 1f)
                    )
                }

                // Axis cross-hairs for standard bull-eye level
                drawLine(
                    color = ringColor,
                    start = Offset(centerX - maxRadius * 0.9f, centerY),
                    end = Offset(centerX + maxRadius * 0.9f, centerY),
                    strokeWidth = 1.5f
                )
                drawLine(
                    color = ringColor,
                    start = Offset(centerX, centerY - maxRadius * 0.9f),
                    end = Offset(centerX, centerY + maxRadius * 0.9f),
                    strokeWidth = 1.5f
                )

                // 3. Draw the bullseye at 2-degree zone (the level sweet-spot)
                val innerBubbleRadius = maxRadius * 0.85f * (2f / maxAngle)
                
                // Bull-eye interior fill (green when near level)
                drawCircle(
                    color = if (isNearLevel) AccuracyGreen.copy(alpha = 0.25f) else MarineGold.copy(alpha = 0.15f),
                    radius = innerBubbleRadius,
                    center = Offset(centerX, centerY)
                )
                // innerBubbleRadius is 0.85 × 2 / 15 ≈ 0.113 × maxRadius, the same radius as the
                // 2° guide ring, which this fill and outline cover.
                drawCircle(
                    color = if (isNearLevel) AccuracyGreen else MarineGold,
                    radius = innerBubbleRadius,
                    center = Offset(centerX, centerY),
                    style = Stroke(width = 2.dp.toPx())
                )

                // 4. Compute current bubble physical X, Y coordinates based on roll/pitch
                // Limiting tilt to 15° to keep bubble within radius. The total tilt is clamped, so
                // a diagonal tilt keeps its direction and stays inside the 15° ring too.
                val tiltScale = if (totalTilt > maxAngle) maxAngle / totalTilt else 1f
                // Worked example: pitch 24 and roll 18 give totalTilt 30 and tiltScale 0.5, so the
                // values become 12 and 9, whose magnitude is exactly 15 and whose direction is
                // unchanged. At or below 15° the scale is 1 and nothing changes.
                val clampedRoll = effectiveRoll * tiltScale
                val clampedPitch = effectivePitch * tiltScale

                // Maximum available shift arc space
                val rimRadius = maxRadius * 0.85f
                // The shift radius is about (0.85 − 0.057) × maxRadius ≈ 0.793 × maxRadius. This
                // is where the bubble centre sits at a clamped 15° tilt.
                val bubbleShiftRadius = rimRadius - innerBubbleRadius * 0.5f

                // Positive roll moves the bubble right. Positive pitch moves it up, because screen
                // Y grows downward, hence the minus sign. The bubble uses the shorter shift radius
                // while the guide rings use 0.85 × maxRadius: at 5° the bubble centre is about
                // 0.264 × maxRadius from centre against the ring's 0.283.
                val bubbleX = centerX + (clampedRoll / maxAngle) * bubbleShiftRadius
                val bubbleY = centerY - (clampedPitch / maxAngle) * bubbleShiftRadius

                // Draw the air bubble coordinates
                val airBubbleRadius = innerBubbleRadius * 0.8f
                // The three circles must stay in this order, because later draws paint over
                // earlier ones: the body, then the centre dot in the dial-face colour, then the
                // offset highlight.
                drawCircle(
                    color = if (isNearLevel) AccuracyGreen else MarineGoldLight,
                    radius = airBubbleRadius,
                    center = Offset(bubbleX, bubbleY)
                )
                // Core center dot
                drawCircle(
                    color = dialFaceColor,
                    radius = airBubbleRadius * 0.4f,
                    center = Offset(bubbleX, bubbleY)
                )
                // White reflected highlight
                drawCircle(
                    color = Color.White.copy(alpha = 0.8f),
                    radius = airBubbleRadius * 0.18f,
                    center = Offset(bubbleX - airBubbleRadius * 0.25f, bubbleY - airBubbleRadius * 0.25f)
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Tubular horizontal levels for fine adjustment tracking
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            // Each gauge uses a per-axis near-zero limit of 0.3°. If both axes are under 0.3°, the
            // total is under about 0.42°, so the dish also reads as level. The dish can still read
            // level while one axis alone is between 0.3° and 0.5°.
            Column(
                modifier = Modifier
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Roll tube indicator
                TubularGauge(
                    label = "ROLL (Horizontal)",
                    angle = effectiveRoll,
                    isNearZero = abs(effectiveRoll) < 0.3f,
                    isDarkTheme = isDarkTheme
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Pitch tube indicator
                TubularGauge(
                    label = "PITCH (Vertical)",
                    angle = effectivePitch,
                    isNearZero = abs(effectivePitch) < 0.3f,
                    isDarkTheme = isDarkTheme
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Reading controls
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Pressing hold freezes the zero-corrected reading as it is at click time. Releasing
            // only clears the flag: the stale held values remain but are unused until the next
            // hold overwrites them.
            Button(
                onClick = {
                    if (!isHeld) {
                        isHeld = true
                        heldPitch = pitch - zeroPitchOffset
                        heldRoll = roll - zeroRollOffset
                    } else {
                        isHeld = false
                    }
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isHeld) MarineGold else MaterialTheme.colorScheme.primary
                )
            ) {
                Text(
                    text = if (isHeld) "Release Hold" else "Hold Reading",
                    color = if (isHeld) Color.Black else IvoryBackground
                )
            }

            // Calibrating stores the raw pitch and roll, not the effective ones, so the effective
            // reading becomes 0,0 at that moment. A second press clears both offsets. If pressed
            // while held, the offsets change but the display keeps the frozen values until
            // release.
            OutlinedButton(
                onClick = {
                    if (zeroPitchOffset == 0f && zeroRollOffset == 0f) {
                        // Capture current absolute coordinates as Zero mark
                        zeroPitchOffset = pitch
                        zeroRollOffset = roll
                    } else {
                        // Reset to factory absolute level
                        zeroPitchOffset = 0f
                        zeroRollOffset = 0f
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = if (zeroPitchOffset == 0f && zeroRollOffset == 0f) "Calibrate Zero" else "Reset Zero"
                )
            }
        }
    }
}

/**
 * Shows one axis as a signed number and as a sliding bubble in a horizontal 16dp tube. The
 * bubble's travel is clamped to ±20°, independently of the dish's 15° limit.
 */
@Composable
private fun TubularGauge(
    label: String,
    angle: Float,
    isNearZero: Boolean,
    isDarkTheme: Boolean
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // The + flag always prints a sign, for example "+2.3°" or "-1.0°", so the direction of
            // tilt is visible without the tube.
            Text(
                text = String.format(Locale.US, "%+.1f°", angle),
                color = if (isNearZero) AccuracyGreen else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontWeight = FontWeight.Bold
                )
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Tube Gauge visualization
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isDarkTheme) Color(0xFF0E2217) else Color(0xFFE4DCBE)),
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val width = size.width
                val height = size.height
                val centerX = width / 2f

                // Draw center marking
                drawLine(
                    color = MarineGold,
                    start = Offset(centerX, 0f),
                    end = Offset(centerX, height),
                    strokeWidth = 2.dp.toPx()
                )

                // Draw position of the tubular bubble
                val maxGaugeAngle = 20f
                // Angles beyond ±20° pin the bubble at the tube end, while the text above still
                // shows the unclamped value.
                val clampedAngle = angle.coerceIn(-maxGaugeAngle, maxGaugeAngle)
                // The travel is half the width minus 16dp: 12dp for half the bubble plus a 4dp
                // margin. Example at density 1 with a 300px width: angle 10 gives 150 + 0.5 × 134
                // = 217px, and angle 20 gives 284px, so the bubble's right edge ends at 296px.
                val bubbleX = centerX + (clampedAngle / maxGaugeAngle) * (width / 2f - 16.dp.toPx())

                // The bubble is 24dp wide and centred on bubbleX. It starts 2dp from the top and
                // is 4dp shorter than the tube, leaving an even 2dp gap above and below.
                drawRoundRect(
                    color = if (isNearZero) AccuracyGreen else MarineGoldLight,
                    topLeft = Offset(bubbleX - 12.dp.toPx(), 2.dp.toPx()),
                    size = Size(24.dp.toPx(), height - 4.dp.toPx()),
                    cornerRadius = CornerRadius(6.dp.toPx())
                )
            }
        }
    }
}
