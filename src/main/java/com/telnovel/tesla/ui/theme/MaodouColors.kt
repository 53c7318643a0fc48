package com.telnovel.tesla.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Literal colors are 0xAARRGGBB, so the top byte is alpha. Aliases read the val they name when the
 * object initializes, top to bottom, so keep each alias below its source.
 */
object MaodouColors {
    val VehicleBrandSelectedGlow = Color(0xFF66C8FF)
    val OtherVehicleBackdropTop = Color(0xFF1C2B3A)
    val OtherVehicleBackdropBottom = Color(0xFF172E48)
    val OtherVehicleBackdropGlow = Color(0xFF167F9D)
    val PrimaryBackground = Color(0xFF161718)
    val DarkBackground = Color(0xFF050816)
    val MembershipBackground = Color(0xFF031228)

    val PrimaryText = Color(0xFFF3F3F3)
    val LightBackground = Color.White
    val DarkText = Color.Black
    val AppearanceLoadingBackground = Color.Black.copy(alpha = 0.62f)
    val NavigationBackIcon = Color.White

    val SecondaryText = Color.White.copy(alpha = 0.70f)
    val DashboardFavoriteStar = Color(0xFFFFCC00)

    val AiWrapSecondaryText = Color.White.copy(alpha = 0.60f)
    val AiWrapCompletedBackground = Color(0xFF34C759)
    val AiWrapCompletedIcon = Color.White
    val AiWrapMeshNavy = Color(0xFF1A365D)
    val AiWrapMeshBlue = Color(0xFF4775CC)
    val AiWrapMeshViolet = Color(0xFF9163BE)
    val AiWrapMeshCyan = Color(0xFF47BFC8)
    val AiWrapMeshRose = Color(0xFFD885AF)
    val AuthorizationScopeText = Color.White.copy(alpha = 0.5f)
    val DimText = Color(0xFF555555)
    val MemberCardText = Color(0xFF25282B)

    val BlueAccent = Color(0xFF336DFF)
    val CyanAccent = Color(0xFF65E8FF)
    val GreenAccent = Color(0xFF8CF8A9)
    val ChargingProgress = Color(0xFF70C48B)
    val OrangeAccent = Color(0xFFFFA76D)
    val MintAccent = Color(0xFF75F3CC)
    val LinkText = Color(0xFF0292FF)
    val LightBlueAccent = Color(0xFF00AEFF)
    val Danger = Color(0xFFFF453A)

    val TirePressureWarning = Color(0xFFFFAA00)
    val LowBatteryWarning = Color(0xFFFFE100)
    val CriticalBatteryWarning = Color(0xFFFF4A4A)

    val CardBackground = Color.White.copy(alpha = 0.05f)
    val CardResolvedBackground = Color(0xFF212223)
    /**
     * An alpha byte of 0xF2 is 242/255, about 0.95 opacity, so the toast stays nearly opaque.
     */
    val ToastBackground = Color(0xF21C1C1E)
    val PopupBorder = Color.White.copy(alpha = 0.10f)
    val PopupSecondaryButton = Color.White.copy(alpha = 0.10f)
    val BenefitPromptGlassTop = Color(0xFF394953)
    val BenefitPromptGlassBottom = Color(0xFF283F4C)
    val BenefitPromptButtonBackground = Color.White
    val AuthorizationPromptBackground = Color(0xFF082C37)

    val OverlayBackground = Color.White.copy(alpha = 0.10f)
    /**
     * OverlayBackground feeds a chain: FrostedGlassTint, NavigationBackBackground,
     * HomeGlassSurface, SettingsGlassSurface and AuthorizationGlassSurface. Changing it recolors
     * all of them.
     */
    val FrostedGlassTint = OverlayBackground
    val GlassOutline = Color.Black.copy(alpha = 0.45f)
    val GlassInnerShadow = Color.Black.copy(alpha = 0.08f)
    val NavigationBackBackground = FrostedGlassTint
    val VehicleControlActiveCardBackground = Color.White.copy(alpha = 0.15f)
    val VehicleControlInactiveCardBackground = Color.White.copy(alpha = 0.06f)
    val SegmentedSelection = Color.White.copy(alpha = 0.16f)
    val SectionHeaderText = Color.White.copy(alpha = 0.4f)
    val SecondaryIcon = Color.White.copy(alpha = 0.72f)
    val SubtleBorder = Color.White.copy(alpha = 0.25f)

    /**
     * copy(alpha) replaces the alpha rather than scaling it, so this is the opaque base at 0.15.
     */
    val HomeTabBarBackground = Color(0xFFB9EAFF).copy(alpha = 0.15f)
    val HomeTabBarSelection = Color.White.copy(alpha = 0.10f)
    val HomeGlassSurface = NavigationBackBackground
    val HomeChargingBorder = LightBlueAccent.copy(alpha = 0.65f)
    val HomeVehicleStatusText = Color.White.copy(alpha = 0.70f)
    val HomeBatteryMetricTitle = Color.White.copy(alpha = 0.70f)
    val HomeBatteryMetricTitleShadow = Color.Black.copy(alpha = 0.35f)
    val SettingsGlassSurface = HomeGlassSurface
    val SettingsSecondaryText = Color.White.copy(alpha = 0.60f)
    val AuthorizationGlassSurface = SettingsGlassSurface
    val AuthorizationGlassBorder = Color.White.copy(alpha = 0.24f)
    val ContactSecondaryButtonBackground = Color(0xFFB9EAFF).copy(alpha = 0.16f)
    val ChargingStationAccent = Color(0xFFFFD60A)

    val VehicleOptionBorder = Color.White.copy(alpha = 0.35f)
    val InputBackground = Color(0xFF1E1E1E)
    val PlaceholderText = Color(0xFF777777)
    /**
     * An alpha byte of 0x99 is 153/255, which is 0.6 opacity on both sides of the overlay.
     */
    val NavigationOverlayLeft = Color(0x99010012)
    val NavigationOverlayRight = Color(0x9900132F)
    val MapOverlayPrimaryText = Color.White
    val MapOverlaySecondaryText = Color.White.copy(alpha = 0.68f)

    val MapNavigationMarkerBorder = LightBackground
    val MapNavigationMarkerFill = Color(0xFF0A7AFF)
    /**
     * The arrow shares the border's white, which is LightBackground, so a change there affects the
     * border, the arrow and every LightBackground use.
     */
    val MapNavigationMarkerArrow = MapNavigationMarkerBorder
    val MapNavigationMarkerArrowShade = Color(0xFFDCE4ED)
    val MapNavigationRoute = MapNavigationMarkerFill
    val MapNavigationSlowTraffic = Color(0xFFFFC400)
    val MapNavigationCongestedTraffic = Color(0xFFF44336)
    val MapNavigationSevereTraffic = Color(0xFFA61B29)
    /**
     * This is the route color at 0.30 alpha, so the traveled part follows any change to
     * MapNavigationMarkerFill.
     */
    val MapNavigationTraveledRoute = MapNavigationRoute.copy(alpha = 0.30f)

    val MapGlassCard = Color(0xFFD4E8FF).copy(alpha = 0.15f)
    val VehicleFinderButtonBackground = Color(0xFF3F596C).copy(alpha = 0.96f)
    val MapDetailPanelSurface = Color(0xFF4A5F76)
    val MapDetailPanelBottom = Color(0xFF445970)
    val MapDetailPanelBorder = Color.White.copy(alpha = 0.25f)
    val MapSearchPanelTop = Color(0xFF304457).copy(alpha = 0.90f)
    val MapSearchPanelBottom = Color(0xFF293B4D).copy(alpha = 0.92f)
    val MapSearchControlBackground = Color(0xFF18232F).copy(alpha = 0.75f)
    val MapSearchBorder = Color(0xFF83A8C9).copy(alpha = 0.28f)
    val SpeedLimitBackground = Color.White
    val SpeedLimitBorder = Color(0xFFFF0800)
    val SpeedLimitText = Color.Black

    val TurnSignalIndicatorBright = Color(0xFF5DC041)
    val TurnSignalIndicatorDim = Color(0xFF0F6636)
    /**
     * These repeat the turn signal indicator values but are separate vals, so editing one pair
     * leaves the other unchanged.
     */
    val DashboardTurnSignalBright = Color(0xFF5DC041)
    val DashboardTurnSignalDim = Color(0xFF0F6636)
}
