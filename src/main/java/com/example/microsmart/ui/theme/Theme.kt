/*
 * Selects one of three fixed Material 3 color schemes from a theme-setting string and wraps the
 * given content in MaterialTheme with that scheme and the shared Typography. The values "dark",
 * "light" and "sand" map directly to a scheme, and any other value falls back to the system
 * dark-mode flag. Two static composition locals carry the current setting and a callback for
 * changing it. Their defaults are "sand" and a no-op, which is what a read outside any provider
 * gets.
 */
package com.example.microsmart.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Global Composition Local variables for manual theme overrides and propagation
val LocalThemeSetting = staticCompositionLocalOf { "sand" }
/**
 * The default lambda does nothing, so calling it without a provider changes no theme; because the
 * local is static, providing a new value recomposes the whole subtree under the provider.
 */
val LocalThemeUpdater = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Roles not listed here keep Material's dark defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary             = TurquoiseAccent,
    background          = Color(0xFF0B1E36),
    onBackground        = TextPrimary,
    surface             = Color(0xFF142C4B),
    onSurface           = TextPrimary,
    onPrimary           = DeepOceanStart,
    primaryContainer    = MsgMeBg,
    onPrimaryContainer  = TextPrimary,
    secondary           = TurquoiseHover,
    tertiary            = Success,
    surfaceVariant      = MsgThemBg,
    onSurfaceVariant    = Color(0x99FFFFFF),
    error               = Danger,
    outline             = Color(0xFF1E3D59),
    outlineVariant      = Color(0xFF102A45),
)

/**
 * Used for "light" and as the fallback for unknown settings when the system is in light mode.
 */
private val LightColorScheme = lightColorScheme(
    primary             = MsgMeBg,
    background          = Color(0xFFF3F8F9),
    onBackground        = Color(0xFF0F1E21),
    surface             = Color.White,
    onSurface           = Color(0xFF0F1E21),
    onPrimary           = Color.White,
    onPrimaryContainer  = Color(0xFF004D4D),
    primaryContainer    = Color(0xFFD0F0F0),
    surfaceVariant      = Color(0xFFE5EFF0),
    onSurfaceVariant    = Color(0xFF4A6569),
    secondary           = TurquoiseHover,
    onSecondary         = Color.White,
    tertiary            = Color(0xFF2E7D32),
    error               = Color(0xFFC62828),
    outline             = Color(0xFFD4E3E5),
    outlineVariant      = Color(0xFFE2EDEE),
)

// Sandy Theme (warm light base)
private val SandColorScheme = lightColorScheme(
    primary             = Color(0xFFB38E46),
    background          = Color(0xFFF7F4EB),
    onBackground        = Color(0xFF3A3225),
    surface             = Color.White,
    onSurface           = Color(0xFF3A3225),
    onPrimary           = Color.White,
    primaryContainer    = Color(0xFFF2E3C6),
    onPrimaryContainer  = Color(0xFF4A3510),
    secondary           = Color(0xFFD4AF37),
    onSecondary         = Color.White,
    tertiary            = Color(0xFF8B7355),
    surfaceVariant      = Color(0xFFEBE4D5),
    onSurfaceVariant    = Color(0xFF5E523D),
    outline             = Color(0xFFE0D8C8),
    outlineVariant      = Color(0xFFEBE4D5),
    error               = Color(0xFFB22222),
)

/**
 * The default of "sand" means callers that omit themeSetting ignore the system dark-mode flag
 * entirely.
 */
@Composable
fun MicrosmartTheme(
    themeSetting: String = "sand",
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme matters only in the else branch, e.g. "system" on a dark device gives
    // DarkColorScheme, while "sand" stays light even then.
    val colorScheme = when (themeSetting) {
        "dark" -> DarkColorScheme
        "light" -> LightColorScheme
        "sand" -> SandColorScheme
        else -> if (darkTheme) DarkColorScheme else LightColorScheme
    }

    // Only colors and typography are set, so shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography,
        content     = content
    )
}
