/*
 * Builds a Compose screen for vehicle paint appearance that shows a default car image, a top
 * header with a back button, and a fixed-height bottom panel whose color and paint sections only
 * report that they are unavailable. The save button's enabled state comes from
 * classicAppearanceCanSave. The screen calls it with a false repository flag and null tokens, so
 * the button is disabled in every composition. Back presses from the system and from the header
 * button both go to the same onBack callback. The preview's bottom padding is tied to
 * ClassicPanelHeightDp, so the image sits above the panel rather than under it.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme

/**
 * Height of the bottom panel in dp. It also sets the preview's bottom padding (316 + 40 = 356 dp),
 * so changing it moves both together.
 */
private const val ClassicPanelHeightDp = 316

/**
 * Returns true only when a repository exists, a non-blank option token is selected, that token
 * equals the preview's original image token, and neither a save nor a wrap sync is in progress.
 * Two null tokens fail the blank check before the equality test, so null == null never enables
 * saving.
 */
fun classicAppearanceCanSave(
    repositoryAvailable: Boolean,
    selectedOptionToken: String?,
    previewOriginalImageToken: String?,
    saving: Boolean,
    resolvingWrapSync: Boolean
): Boolean = repositoryAvailable &&
    !selectedOptionToken.isNullOrBlank() &&
    selectedOptionToken == previewOriginalImageToken &&
    !saving &&
    !resolvingWrapSync

@Composable
fun VehicleAppearanceClassicFeatureScreen(
    hasMembership: Boolean,
    onBack: () -> Unit,
    onOpenMembership: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No appearance repository is wired up on Android yet, so saving stays disabled.
    val repositoryAvailable = false
    // With repositoryAvailable false the first condition already fails, so canSave is false
    // whatever the other arguments are.
    val canSave = classicAppearanceCanSave(
        repositoryAvailable = repositoryAvailable,
        selectedOptionToken = null,
        previewOriginalImageToken = null,
        saving = false,
        resolvingWrapSync = false
    )

    // One lambda serves both the system back handler and the header button, so both paths call
    // onBack the same way.
    val handleBack = { onBack() }
    BackHandler(onBack = handleBack)

    Box(modifier = modifier.fillMaxSize()) {
        // Insets on the vertical sides only keep content clear of the status and navigation bars,
        // while the horizontal padding below is set by hand.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical)),
        ) {
            // The bottom padding reserves the panel's height plus a 40 dp gap, so the image is
            // fitted into the space above the panel and not drawn behind it.
            ClassicVehiclePreview(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 60.dp, end = 16.dp, bottom = (ClassicPanelHeightDp + 40).dp),
            )

            // Declared after the preview so it draws on top of it. The preview's 60 dp top padding
            // leaves room for this 44 dp header.
            ClassicHeader(onBack = handleBack, modifier = Modifier.align(Alignment.TopCenter))

            // Membership decides what a save does: members go to onSaved, others to
            // onOpenMembership. The click only reaches this lambda when saveEnabled is true.
            ClassicUnavailablePanel(
                saveEnabled = canSave,
                onSave = { if (hasMembership) onSaved() else onOpenMembership() },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(ClassicPanelHeightDp.dp),
            )
        }
    }
}

@Composable
private fun ClassicHeader(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The back button is pinned to the start and the title is centered on its own, so the title
    // stays centered whatever the button's width.
    Box(modifier = modifier.fillMaxWidth().height(44.dp)) {
        MaodouBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
        )
        MaodouText(
            text = "车辆喷漆",
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ClassicVehiclePreview(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // ContentScale.Fit keeps the whole car image visible at its aspect ratio within the padded
        // area.
        Image(
            painter = painterResource(id = R.drawable.launch_car_image),
            contentDescription = "默认车辆外观",
            modifier = Modifier.fillMaxHeight().fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun ClassicUnavailablePanel(
    saveEnabled: Boolean,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the overlay color follows the 16 dp rounded corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaodouColors.overlayBackground)
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ClassicSectionTitle(text = "颜色")
        ClassicUnavailableRow(
            title = "颜色目录不可用",
            detail = "Android 尚未接入签名目录与原图缓存",
            modifier = Modifier.height(52.dp),
        )

        ClassicSectionTitle(text = "喷漆")
        ClassicUnavailableRow(
            title = "远程喷漆不可用",
            detail = "缺少生产渲染、模板解析与相册导出链路",
            modifier = Modifier.height(82.dp),
        )

        // Modifier order matters here. Padding first insets the button, clip and background then
        // shape it, and clickable after clip keeps the touch ripple inside the rounded area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaodouColors.overlayBackground)
                .clickable(
                    enabled = saveEnabled,
                    role = Role.Button,
                    onClick = onSave,
                )
                .semantics {
                    contentDescription = "保存，当前不可用"
                    // Marks the node disabled for accessibility services only when saving is off,
                    // matching the enabled flag passed to clickable.
                    if (!saveEnabled) {
                        disabled()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(
                text = "保存",
                color = MaodouColors.sectionHeaderText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun ClassicUnavailableRow(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // The outer padding insets the bordered box from the panel edges, and the inner 12 dp padding
    // then spaces the text from the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(0.33.dp, MaodouColors.subtleBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            MaodouText(
                text = title,
                color = MaodouColors.primaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // Detail text is capped at two lines because each row gets a fixed height from the
            // panel (52 dp or 82 dp).
            MaodouText(
                text = detail,
                color = MaodouColors.sectionHeaderText,
                fontSize = 10.sp,
                maxLines = 2,
            )
        }
    }
}

@Composable
private fun ClassicSectionTitle(text: String) {
    // A fixed 18 dp height with start alignment keeps section titles on the same 16 dp inset as
    // the rows below them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(18.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        MaodouText(
            text = text,
            color = MaodouColors.primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Renders the screen inside the theme for a non-member with empty callbacks, which shows the
 * disabled save state.
 */
@Preview
@Composable
private fun VehicleAppearanceClassicPreview() {
    MaodouTheme {
        VehicleAppearanceClassicFeatureScreen(
            hasMembership = false,
            onBack = {},
            onOpenMembership = {},
            onSaved = {},
        )
    }
}
