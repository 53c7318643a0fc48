package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosSettingsRow
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun ColumnScope.HomeAndWorkAddressRows(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // Keyed on onAction, so the rows get the same lambdas across recompositions and new ones only
    // when onAction changes.
    val onHome = remember(onAction) {
        {
            onAction(GeneralSettingsFeatureAction.EditSavedPlace(AddressSavedPlaceKind.HOME))
        }
    }
    val onWork = remember(onAction) {
        {
            onAction(GeneralSettingsFeatureAction.EditSavedPlace(AddressSavedPlaceKind.WORK))
        }
    }
    SavedPlaceSettingsRow(
        title = stringResource(R.string.owner_home_address),
        place = state.homeAddress,
        onClick = onHome,
    )
    SavedPlaceSettingsRow(
        title = stringResource(R.string.owner_work_address),
        place = state.workAddress,
        onClick = onWork,
    )
}

@Composable
private fun SavedPlaceSettingsRow(title: String, place: AddressPlace?, onClick: () -> Unit) {
    IosSettingsRow(
        title = title,
        subtitle = savedPlaceSettingsSummary(place, stringResource(R.string.owner_address_unset)),
        onClick = onClick,
    )
}

internal fun savedPlaceSettingsSummary(
    place: AddressPlace?,
    unset: String = "未设置",
): String? {
    if (place == null) return unset
    // A place whose coordinate is invalid shows as unset even if it has address text.
    if (!place.coordinate.isValid) return unset
    val rawAddress = place.address?.trim().orEmpty()
    // A blank address falls back to the name, which may be null, so the row can have no subtitle.
    if (rawAddress.isEmpty()) return place.name
    // A district that does not already prefix the address is matched with the country prefix.
    val district = place.district?.trim().orEmpty()
        .let { value ->
            when {
                value.isEmpty() -> ""
                rawAddress.startsWith(value) -> value
                else -> "中国$value"
            }
        }
    val addressWithoutDistrict = when {
        district.isEmpty() -> rawAddress
        // An address no longer than the district is kept whole, so stripping never leaves an empty
        // summary.
        rawAddress.length <= district.length -> rawAddress
        // E.g. district "海淀区" and address "中国海淀区中关村大街1号" give "中关村大街1号".
        rawAddress.startsWith(district) -> rawAddress.removePrefix(district).trim()
        else -> rawAddress
    }
    // The pattern is anchored at the end and needs 号/號 before it, so "中关村大街1号（步行200米）" becomes
    // "中关村大街1号" and notes elsewhere stay.
    return addressWithoutDistrict.replace(savedPlaceWalkingSuffix, "")
}

// Trailing walking-distance note in parentheses after a house number.
private val savedPlaceWalkingSuffix = Regex("(?<=[号號])\\s*[(（][^()（）]*步行\\s*[0-9.]+\\s*(?:米|公里|分钟|分鐘)\\s*[)）]$")

@Composable
private fun GeneralSettingsNavigationBar(onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(44.dp)) {
        MaodouText(
            text = stringResource(R.string.owner_settings_title),
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouBackButton(
            contentDescription = stringResource(R.string.owner_settings_back),
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
        )
    }
}

@Composable
private fun VehicleSettingsSection(
    state: GeneralSettingsFeatureUiState,
    rollbackReasonCode: String,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    SettingsSection(title = "车辆设置") {
        VehicleSettingsSectionContent(
            state = state,
            onAction = onAction,
            rollbackReasonCode = rollbackReasonCode,
            columnScope = this,
        )
    }
}
