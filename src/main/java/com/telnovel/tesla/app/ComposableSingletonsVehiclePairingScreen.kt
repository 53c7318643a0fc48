@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.telnovel.tesla.R
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState

// Shared composable lambdas used by the vehicle pairing screen.
internal object `ComposableSingletons$VehiclePairingScreenKt` {

	/**
	 * Status text for while a connection is in progress.
	 */
	internal val `lambda$251979170`: @Composable () -> Unit = {
		MaodouText(text = "正在连接中")
	}

	/**
	 * Confirmation text warning that leaving interrupts the current connection.
	 */
	internal val `lambda$1153047105`: @Composable () -> Unit = {
		MaodouText(text = "退出将中断当前连接，确定退出吗？")
	}

	/**
	 * The exit choice is drawn in MaodouColors.danger, while the cancel label keeps the default
	 * colour.
	 */
	internal val `lambda$720324200`: @Composable RowScope.() -> Unit = {
		MaodouText(
			text = "退出",
			color = MaodouColors.danger,
		)
	}

	internal val `lambda$-1772507226`: @Composable RowScope.() -> Unit = {
		MaodouText(text = "取消")
	}

	/**
	 * Fixed sample: the same VIN feeds both the factory configuration and the identity, with
	 * Bluetooth READY and state Idle; all four callbacks are no-ops.
	 */
	internal val `lambda$-434212578`: @Composable () -> Unit = {
		VehiclePairingContent(
			"Model 3",
			VehicleFactoryConfiguration("LRW3E7EL0MC456561", "model3"),
			VehiclePairingIdentity("LRW3E7EL0MC456561", null, null, null),
			"zh-Hans",
			true,
			BluetoothAvailability.READY,
			VehiclePairingState.Idle,
			null,
			false,
			{ },
			{ },
			{ },
			{ },
		)
	}

	// Page 0 shows the refreshed card layout, any other page the legacy one.
	internal val `lambda$317325056`: @Composable PagerScope.(Int) -> Unit = { page ->
		val card = painterResource(
			id = if (page == 0) R.drawable.vehicle_pairing_card_refreshed else R.drawable.vehicle_pairing_card_legacy,
		)
		val description = if (page == 0) "焕新版车型卡片钥匙位置" else "老款车型卡片钥匙位置"
		Image(
			painter = card,
			contentDescription = description,
			modifier = Modifier.fillMaxSize(),
			contentScale = ContentScale.Fit,
		)
	}
}
