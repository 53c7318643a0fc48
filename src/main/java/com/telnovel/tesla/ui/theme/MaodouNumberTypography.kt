/*
 * Restyles the numeric runs inside text so their digits use the rounded numeric face, whatever
 * style the surrounding text has. withMaodouNumberFont finds runs with NumberRuns and adds a
 * NumberStyle span over each one. The visual transformation applies it to text fields. Both
 * measureMaodou overloads apply it before measuring, so the measured text carries the same number
 * spans.
 */
package com.telnovel.tesla.ui.theme

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

/**
 * The offset mapping can stay Identity because only spans are added, and no characters are
 * inserted or removed.
 */
val maodouNumberVisualTransformation: VisualTransformation = VisualTransformation { text ->
    TransformedText(text.withMaodouNumberFont(), OffsetMapping.Identity)
}

fun AnnotatedString.withMaodouNumberFont(): AnnotatedString {
    // With no ASCII digit, no run can match, so the same instance is returned without building a
    // copy.
    if (text.none { it in '0'..'9' }) return this

    return AnnotatedString.Builder(this).apply {
        // A regex range is inclusive, so the span ends at last + 1. Example: in "Speed 120", the
        // run "120" has range 6..8 and is styled from 6 to 9. "12.5%" and "3/4" each match as one
        // run.
        NumberRuns.findAll(text).forEach { match ->
            addStyle(
                NumberStyle,
                start = match.range.first,
                end = match.range.last + 1,
            )
        }
    }.toAnnotatedString()
}

fun TextMeasurer.measureMaodou(
    text: String,
    style: TextStyle = TextStyle.Default,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    constraints: Constraints = Constraints(),
): TextLayoutResult {
    // Wraps the plain string so it takes the same number styling path as the AnnotatedString
    // overload.
    return measureMaodou(
        text = AnnotatedString(text),
        style = style,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        constraints = constraints,
    )
}

fun TextMeasurer.measureMaodou(
    text: AnnotatedString,
    style: TextStyle = TextStyle.Default,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    constraints: Constraints = Constraints(),
): TextLayoutResult {
    // The spans are added here, so callers pass plain text and still get numbers measured in the
    // numeric face.
    return measure(
        text = text.withMaodouNumberFont(),
        style = style,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        constraints = constraints,
    )
}

// Digit runs, optionally joined by separators or signs, with an optional trailing percent sign.
private val NumberRuns = Regex("[0-9]+(?:[.,:/+\u2212-][0-9]+)*%?")

/**
 * Forces bold, upright text to match the single face in MaodouFonts.numeric, whatever weight or
 * style the surrounding text sets.
 */
private val NumberStyle = SpanStyle(
    fontWeight = FontWeight.Bold,
    fontStyle = FontStyle.Normal,
    fontSynthesis = FontSynthesis.None,
    fontFamily = MaodouFonts.numeric,
    fontFeatureSettings = "tnum",
)
