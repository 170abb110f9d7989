package com.valmerel.colorpick.ui

import android.content.ContextWrapper
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Wraps [content] in an overriding [LocalContext] whose `Resources` uses [language]'s
 * locale. Composables inside can keep calling `stringResource(...)` with the platform's
 * default `R.string` lookup and will receive the re-localised value, because the
 * Resources backing the Compose-LocalContext is built from a derived Configuration.
 *
 * The derived Configuration gets the requested locale via `setLocale(X)`, and
 * `createConfigurationContext(config)` then yields a Context whose `resources`
 * reflect that locale.
 */
@Composable
fun LocalizedContent(language: AppLanguage, content: @Composable () -> Unit) {
    val base = LocalContext.current
    // Copies the base configuration so the caller's Configuration is never mutated, and rebuilds
    // it only when the language or base context changes.
    val config = remember(language, base) {
        Configuration(base.resources.configuration).apply {
            @Suppress("DEPRECATION") setLocale(Locale(language.tag))
        }
    }
    // A ContextWrapper over `base` whose getResources()/getTheme() both come from
    // a Context built directly with the locale Configuration.
    val localized = remember(config, base) {
        val derived = base.createConfigurationContext(config)
        // The wrapper keeps `base` as its base context, so anything that unwraps it still reaches
        // the original context; only resources and theme come from the locale-specific context.
        object : ContextWrapper(base) {
            override fun getResources() = derived.resources
            override fun getTheme() = derived.theme
        }
    }
    // LocalConfiguration is replaced too, so composables that read the configuration see the same
    // locale as those reading resources.
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalConfiguration provides config,
        content = content,
    )
}

/**
 * `AlertDialog` wrapper that forwards `LocalContext` + `LocalConfiguration` from
 * the caller into the dialog slots, so dialog contents see the same locale.
 */
@Composable
fun LocalizedAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    // Both values are read in the caller's scope, before entering the dialog, so each slot
    // re-provides the caller's locale.
    val ctx = LocalContext.current
    val cfg = LocalConfiguration.current
    fun wrap(block: @Composable () -> Unit): @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides ctx, LocalConfiguration provides cfg) {
            block()
        }
    }
    // Absent slots stay null rather than becoming empty wrappers.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = wrap(confirmButton),
        dismissButton = dismissButton?.let { wrap(it) },
        title = title?.let { wrap(it) },
        text = text?.let { wrap(it) },
    )
}

/**
 * Only reports the next language through onChange; the caller must pass the new value back as
 * `current`.
 */
@Composable
fun LanguageToggleButton(
    current: AppLanguage,
    onChange: (AppLanguage) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Toggle: tap to cycle to the NEXT available language.
    Text(
        text = current.shortLabel,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        color = brandBlue,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(brandBlue.copy(alpha = 0.12f))
            .clickable { onChange(current.next()) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
