package com.ralmelin.compass.ui.theme

import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────
// 🌲🍃 COLOR SYSTEM — "GLOBAL FOREST" 🌲🍃
// Nature-inspired palette: deep forest greens + ivory tones
// ─────────────────────────────────────────────────────────────

/*
 * Every value is 0xAARRGGBB with alpha FF, so all colors are fully opaque; any translucency has to
 * be applied where they are used.
 */

// Forest Dark Theme — Dark + Rich
val ForestBlack            = Color(0xFF09140F)   // Very deep forest night
val ForestDarkSurface      = Color(0xFF0F221A)   // Dark forest floor
val ForestDarkSurfaceVariant = Color(0xFF173327) // Raised dark surface
val ForestDarkContainer    = Color(0xFF1E3F30)   // Darkest container

// Ivory Light Theme — Ivory + Light
val IvoryBackground        = Color(0xFFFAF7EE)   // Warm ivory white
val IvorySurface           = Color(0xFFF2EBDC)   // Light parchment
val IvorySurfaceVariant    = Color(0xFFE5DCC9)   // Light warm gray
val IvoryContainer         = Color(0xFFDAD0BB)
val IvoryBorder            = Color(0xFFCFC4AC)   // Soft warm border

// 🌲 ForestPrimary Palette
val ForestPrimary          = Color(0xFF2C5E46)   // Main green
val ForestPrimaryLight     = Color(0xFF458567)   // Lighter green
val ForestSecondary        = Color(0xFF7FA892)   // Sage green
val ForestSage             = Color(0xFFA5C4B2)   // Soft sage accent

// ❤️ Cardinal Palette
/**
 * CardinalCrimson is the error color in both schemes.
 */
val CardinalCrimson        = Color(0xFFE03E2D)   // Bright red
val CardinalCrimsonDark    = Color(0xFFB52B1B)   // Deep red shadow

// ☻ MarineGold Palette
/**
 * MarineGold is tertiary only in the dark scheme; MarineGoldDark serves as dark tertiaryContainer
 * and light tertiary.
 */
val MarineGold             = Color(0xFFD4A359)   // Gold base
val MarineGoldLight        = Color(0xFFF1CF8F)   // Pale gold
val MarineGoldDark         = Color(0xFFA6762B)   // Deep gold

// 📐 Accuracy-Only (Semantic)
/**
 * Neither color scheme in Theme.kt refers to the accuracy colors.
 */
val AccuracyGreen          = Color(0xFF4CAF50)
val AccuracyYellow         = Color(0xFFFFB300)
val AccuracyOrange         = Color(0xFFFF7043)
val AccuracyRed            = Color(0xFFE53935)
