package com.example.microsmart.ui.theme

import androidx.compose.ui.graphics.Color

// ── Dark Mode (Deep Ocean Aesthetic) ────────────────────────────────
val DeepOceanStart  = Color(0xFF051937)
val DeepOceanEnd    = Color(0xFF004D7A)
val TurquoiseAccent = Color(0xFF00CED1)
val TurquoiseHover  = Color(0xFF20B2AA)
val TextPrimary     = Color(0xFFE0FBFB)
val TextSecondary   = Color(0xFF8EC5C5)
/**
 * Colors are 0xAARRGGBB; alpha 0x66 is 102/255, about 40% black over whatever lies beneath.
 */
val GlassBg         = Color(0x66000000)

// Message Bubbles
val MsgMeBg         = Color(0xFF008B8B)
/**
 * Alpha 0x14 is 20/255, about 8% white, so the peer bubble only tints the dark background behind
 * it.
 */
val MsgThemBg       = Color(0x14FFFFFF)

// ── Shared Status Colors ────────────────────────────────────────────
val Danger  = Color(0xFFFF6B6B)
/**
 * Only the dark scheme reads these two. The light and sand schemes set their own error and
 * tertiary.
 */
val Success = Color(0xFF00FA9A)

// ── Sandy palette ───────────────────────────────────────────────────
val SandyAccent        = Color(0xFFE5C158) // Golden sand accent
val SandyLight         = Color(0xFFF5E6C4) // Light sand
val SandyDark          = Color(0xFFC6A13D) // Darker sand
val SandyTextDark      = Color(0xFF2C251C) // Dark contrast text
val SandyTextSecondary = Color(0xFF7D7265) // Muted secondary text

// ── Sandy palette (light base) ──────────────────────────────────────
val SandyBgLight            = Color(0xFFFAF6EE) // Light sand backdrop
val SandySurfaceLight       = Color(0xFFFFFDF9) // Near-white panel surface
val SandyOutlineLight       = Color(0xFFE6DEC9) // Warm borders
val SandyMsgMeBgLight       = Color(0xFFF5E3B5) // Creamy sand chat bubble
val SandyMsgMeTextLight     = Color(0xFF514013) // Dark contrast text on creamy sand
val SandyMsgThemBgLight     = Color(0xFFEFE9DC) // Muted sandstone peer bubble
