/*
 * Draws a clickable 48 dp rounded square filled with brandBlue, holding a bold white arrow, and
 * gives it the localized back string as its accessibility description.
 */
package com.valmerel.colorpick.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valmerel.colorpick.R

/** Back button: blue rounded square with a large ←. */
@Composable
fun BackArrowButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Read here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val desc = stringResource(R.string.back)
    // clip comes before background and clickable, so the fill and the press indication both follow
    // the 12 dp rounded shape.
    Box(
        modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(brandBlue)
            .clickable(onClick = onClick)
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) {
        Text("←", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}
