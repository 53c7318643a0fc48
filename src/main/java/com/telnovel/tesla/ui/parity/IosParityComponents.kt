/*
 * Reusable Compose pieces for a settings-style screen: a glass card, a titled section that wraps
 * such a card, tappable rows, a pill button and a single-line text field. IosSettingsSection draws
 * its header and then hands its padding and content to IosGlassCard. IosSettingsRow has no
 * background of its own, so it takes its look from whatever container holds it. Colors, sizes and
 * fonts come from the shared theme objects, so a change there changes every component here.
 */
package com.telnovel.tesla.ui.parity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouDimensions
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

@Composable
fun IosGlassCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so any outer padding it carries shrinks the card from
    // outside. contentPadding is applied after the glass background, so it insets the content
    // inside the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .maodouGlassCard(RoundedCornerShape(MaodouDimensions.settingsCardRadius))
            .padding(contentPadding),
        content = content,
    )
}

@Composable
fun IosSettingsSection(
    title: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The header and the card sit in one full-width column. The title's horizontal padding matches
    // the card's, so their left edges line up.
    Column(modifier.fillMaxWidth()) {
        MaodouText(
            title,
            Modifier.padding(horizontal = MaodouDimensions.pageHorizontalPadding),
            color = MaodouColors.sectionHeaderText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                lineHeight = 15.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        Spacer(Modifier.height(MaodouDimensions.sectionTitleToCardSpacing))
        // contentPadding and content are passed by position in IosGlassCard's parameter order.
        // Reordering that signature would silently mismatch them.
        IosGlassCard(
            Modifier.padding(horizontal = MaodouDimensions.pageHorizontalPadding),
            contentPadding,
            content,
        )
    }
}

@Composable
fun IosSettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    accessory: (@Composable RowScope.() -> Unit)? = null,
    showChevron: Boolean = true,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // Fixed height for single-line rows; rows with a subtitle may grow past the minimum.
    val rowHeight = if (subtitle == null) Modifier.height(MaodouDimensions.settingsRowHeight) else Modifier.heightIn(min = 68.dp)
    // Height is set before clickable, and clickable before padding. This way the ripple and the
    // tap target cover the full row height and the 16dp side insets.
    Row(
        modifier
            .fillMaxWidth()
            .then(rowHeight)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the leftover width, which pushes detail, accessory and
        // chevron to the trailing edge. With a subtitle, the content measures 12 + 19 + 5 + 16 +
        // 12 = 64dp. That is still under the 68dp minimum, so the row stays 68dp unless the text
        // wraps.
        Column(
            Modifier
                .weight(1f)
                .padding(vertical = if (subtitle == null) 0.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Alone, the title keeps the font's default line height and the row centers it. With a
            // subtitle, a fixed 19sp keeps the stacked height predictable.
            MaodouText(
                title,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = if (subtitle == null) TextUnit.Unspecified else 19.sp,
            )
            if (subtitle != null) {
                MaodouText(
                    subtitle,
                    color = MaodouColors.primaryText.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Detail is kept to a single line. It has no weight, so it takes its natural width before
        // the text column gets the rest.
        if (detail != null) {
            MaodouText(detail, color = MaodouColors.primaryText.copy(alpha = 0.4f), fontSize = 12.sp, maxLines = 1)
        }
        if (accessory != null) {
            accessory()
        }
        if (showChevron) {
            // The chevron is an open stroke through three points at fractions of an 8x12dp box.
            // These are (1.2, 1.2), (6.8, 6) and (1.2, 10.8) dp, which form a right-pointing
            // arrow.
            Canvas(Modifier.width(8.dp).height(12.dp)) {
            val path = Path().apply {
                moveTo(size.width * 0.15f, size.height * 0.1f)
                lineTo(size.width * 0.85f, size.height * 0.5f)
                lineTo(size.width * 0.15f, size.height * 0.9f)
            }
                // Stroke width is converted with toPx inside the draw scope, so it stays 1.5dp at
                // any density. Round caps soften the three ends.
                drawPath(path, MaodouColors.sectionHeaderText, style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
}

@Composable
fun IosPillButton(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The 16.5dp corner radius is half the 33dp height, so the ends are full semicircles. Clip
    // comes before background and clickable, so both the fill and the ripple stay inside the pill.
    Box(
        modifier
            .width(77.dp)
            .height(33.dp)
            .clip(RoundedCornerShape(16.5.dp))
            .background(MaodouColors.primaryText)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(title, color = MaodouColors.memberCardText, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// A decimal field shows digits in the number font and opens the decimal keypad.
@Composable
fun IosTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    decimal: Boolean = false,
) {
    // Label and placeholder slots are only built when their strings are non-null; otherwise the
    // slot stays empty. The visual transformation changes only what is shown, so onValueChange
    // still receives the raw typed text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label?.let { { MaodouText(it) } },
        placeholder = placeholder?.let { { MaodouText(it, color = MaodouColors.placeholderText) } },
        visualTransformation = if (decimal) maodouNumberVisualTransformation else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = true,
    )
}
