/*
 * Holds one shared palette of Compose Color values, which UI code reads by name instead of
 * repeating literals. Every entry is a val on an object, so the whole set is built once, in
 * declaration order, when the object is first used. Some entries alias or derive from earlier
 * ones, so an alias must stay below the val it reads. Many entries share a value yet are declared
 * separately, so changing one leaves its look-alikes unchanged.
 */
package com.telnovel.tesla.ui.theme

import androidx.compose.ui.graphics.Color

object MaodouColors {
    val vehicleBrandSelectedGlow = Color(0xFF66C8FF)
    val otherVehicleBackdropTop = Color(0xFF1C2B3A)
    val otherVehicleBackdropBottom = Color(0xFF172E48)
    val otherVehicleBackdropGlow = Color(0xFF167F9D)
    val primaryBackground = Color(0xFF161718)
    val darkBackground = Color(0xFF050816)
    val membershipBackground = Color(0xFF031228)

    val primaryText = Color(0xFFF3F3F3)
    val lightBackground = Color.White
    val darkText = Color.Black
    /**
     * copy keeps black's RGB and only swaps the alpha to 0.62, so the screen under the loading
     * layer stays partly visible.
     */
    val appearanceLoadingBackground = Color.Black.copy(alpha = 0.62f)
    val navigationBackIcon = Color.White

    /**
     * secondaryText, homeVehicleStatusText and homeBatteryMetricTitle are all white at 0.70 alpha,
     * but each is its own literal, so editing one does not move the others.
     */
    val secondaryText = Color.White.copy(alpha = 0.70f)
    val dashboardFavoriteStar = Color(0xFFFFCC00)

    /**
     * This has the same value as settingsSecondaryText but is not linked to it.
     */
    val aiWrapSecondaryText = Color.White.copy(alpha = 0.60f)
    val aiWrapCompletedBackground = Color(0xFF34C759)
    val aiWrapCompletedIcon = Color.White
    val aiWrapMeshNavy = Color(0xFF1A365D)
    val aiWrapMeshBlue = Color(0xFF4775CC)
    val aiWrapMeshViolet = Color(0xFF9163BE)
    val aiWrapMeshCyan = Color(0xFF47BFC8)
    val aiWrapMeshRose = Color(0xFFD885AF)
    val authorizationScopeText = Color.White.copy(alpha = 0.5f)
    val dimText = Color(0xFF555555)
    val memberCardText = Color(0xFF25282B)

    val blueAccent = Color(0xFF336DFF)
    val cyanAccent = Color(0xFF65E8FF)
    val greenAccent = Color(0xFF8CF8A9)
    val chargingProgress = Color(0xFF70C48B)
    val orangeAccent = Color(0xFFFFA76D)
    val mintAccent = Color(0xFF75F3CC)
    val linkText = Color(0xFF0292FF)
    val lightBlueAccent = Color(0xFF00AEFF)
    val danger = Color(0xFFFF453A)

    val tirePressureWarning = Color(0xFFFFAA00)
    val lowBatteryWarning = Color(0xFFFFE100)
    val criticalBatteryWarning = Color(0xFFFF4A4A)

    val cardBackground = Color.White.copy(alpha = 0.05f)
    val cardResolvedBackground = Color(0xFF212223)
    /**
     * The alpha comes from the literal's top byte rather than from copy, so editing this literal
     * also changes its transparency.
     */
    val toastBackground = Color(0xF21C1C1E)
    /**
     * popupBorder and popupSecondaryButton match overlayBackground's value but are written out, so
     * they stay outside the chain that derives from it.
     */
    val popupBorder = Color.White.copy(alpha = 0.10f)
    val popupSecondaryButton = Color.White.copy(alpha = 0.10f)
    val benefitPromptGlassTop = Color(0xFF394953)
    val benefitPromptGlassBottom = Color(0xFF283F4C)
    val benefitPromptButtonBackground = Color.White
    val authorizationPromptBackground = Color(0xFF082C37)

    val overlayBackground = Color.White.copy(alpha = 0.10f)
    /**
     * overlayBackground feeds a chain: frostedGlassTint, navigationBackBackground,
     * homeGlassSurface, settingsGlassSurface and authorizationGlassSurface. Changing it recolors
     * all of them.
     */
    val frostedGlassTint = overlayBackground
    val glassOutline = Color.Black.copy(alpha = 0.45f)
    val glassInnerShadow = Color.Black.copy(alpha = 0.08f)
    val navigationBackBackground = frostedGlassTint
    val vehicleControlActiveCardBackground = Color.White.copy(alpha = 0.15f)
    val vehicleControlInactiveCardBackground = Color.White.copy(alpha = 0.06f)
    val segmentedSelection = Color.White.copy(alpha = 0.16f)
    val sectionHeaderText = Color.White.copy(alpha = 0.4f)
    val secondaryIcon = Color.White.copy(alpha = 0.72f)
    val subtleBorder = Color.White.copy(alpha = 0.25f)

    /**
     * The literal is opaque, and copy(alpha = 0.15f) replaces that alpha. Only the RGB part of the
     * hex matters here, which contactSecondaryButtonBackground repeats at 0.16.
     */
    val homeTabBarBackground = Color(0xFFB9EAFF).copy(alpha = 0.15f)
    val homeTabBarSelection = Color.White.copy(alpha = 0.10f)
    val homeGlassSurface = navigationBackBackground
    /**
     * This is derived from lightBlueAccent at 0.65 alpha, so changing the accent also changes this
     * border.
     */
    val homeChargingBorder = lightBlueAccent.copy(alpha = 0.65f)
    val homeVehicleStatusText = Color.White.copy(alpha = 0.70f)
    val homeBatteryMetricTitle = Color.White.copy(alpha = 0.70f)
    val homeBatteryMetricTitleShadow = Color.Black.copy(alpha = 0.35f)
    val settingsGlassSurface = homeGlassSurface
    val settingsSecondaryText = Color.White.copy(alpha = 0.60f)
    val authorizationGlassSurface = settingsGlassSurface
    val authorizationGlassBorder = Color.White.copy(alpha = 0.24f)
    val contactSecondaryButtonBackground = Color(0xFFB9EAFF).copy(alpha = 0.16f)
    val chargingStationAccent = Color(0xFFFFD60A)

    val vehicleOptionBorder = Color.White.copy(alpha = 0.35f)
    val inputBackground = Color(0xFF1E1E1E)
    val placeholderText = Color(0xFF777777)
    /**
     * Both overlay stops carry their alpha in the literal, unlike the copy-based entries above.
     */
    val navigationOverlayLeft = Color(0x99010012)
    val navigationOverlayRight = Color(0x9900132F)
    val mapOverlayPrimaryText = Color.White
    val mapOverlaySecondaryText = Color.White.copy(alpha = 0.68f)

    val mapNavigationMarkerBorder = lightBackground
    val mapNavigationMarkerFill = Color(0xFF0A7AFF)
    /**
     * The arrow shares the border's white, which is lightBackground, so a change there affects the
     * border, the arrow and every lightBackground use.
     */
    val mapNavigationMarkerArrow = mapNavigationMarkerBorder
    val mapNavigationMarkerArrowShade = Color(0xFFDCE4ED)
    /**
     * The route reuses the marker fill, so the route line and the marker center always match, and
     * the traveled-route tint below follows both.
     */
    val mapNavigationRoute = mapNavigationMarkerFill
    val mapNavigationSlowTraffic = Color(0xFFFFC400)
    val mapNavigationCongestedTraffic = Color(0xFFF44336)
    val mapNavigationSevereTraffic = Color(0xFFA61B29)
    /**
     * This is the route color at 0.30 alpha, so the traveled part follows any change to
     * mapNavigationMarkerFill.
     */
    val mapNavigationTraveledRoute = mapNavigationRoute.copy(alpha = 0.30f)

    /**
     * The panel and search colors below mix opaque literals with copy-based translucency. Changing
     * only a hex value keeps each entry's alpha, because copy runs after the literal is built.
     */
    val mapGlassCard = Color(0xFFD4E8FF).copy(alpha = 0.15f)
    val vehicleFinderButtonBackground = Color(0xFF3F596C).copy(alpha = 0.96f)
    val mapDetailPanelSurface = Color(0xFF4A5F76)
    val mapDetailPanelBottom = Color(0xFF445970)
    /**
     * This is the same white at 0.25 as subtleBorder, but it is defined on its own.
     */
    val mapDetailPanelBorder = Color.White.copy(alpha = 0.25f)
    val mapSearchPanelTop = Color(0xFF304457).copy(alpha = 0.90f)
    val mapSearchPanelBottom = Color(0xFF293B4D).copy(alpha = 0.92f)
    val mapSearchControlBackground = Color(0xFF18232F).copy(alpha = 0.75f)
    val mapSearchBorder = Color(0xFF83A8C9).copy(alpha = 0.28f)
    /**
     * The three speed-limit entries are opaque, so the sign does not take color from the map
     * underneath.
     */
    val speedLimitBackground = Color.White
    val speedLimitBorder = Color(0xFFFF0800)
    val speedLimitText = Color.Black

    /**
     * The indicator and dashboard pairs use the same bright and dim literals but are not aliased,
     * so one pair can be changed without the other.
     */
    val turnSignalIndicatorBright = Color(0xFF5DC041)
    val turnSignalIndicatorDim = Color(0xFF0F6636)
    val dashboardTurnSignalBright = Color(0xFF5DC041)
    val dashboardTurnSignalDim = Color(0xFF0F6636)
}
