/*
 * Filters analytics events before they are sent: event names must pass a pattern check, attribute
 * keys must be in an allow-list, and each value is cut to fit 256 UTF-8 bytes.
 */
package com.telnovel.tesla.app

/** Event and field allow-list. */
object AnalyticsPolicy {
    /**
     * umengAttributes drops any attribute key outside this set without notice, so a new field must
     * be added here to be reported.
     */
    val umengFields = setOf(
        "action", "source", "result", "step", "reason", "feature", "operation", "status", "auth_type", "page", "section", "data_source", "button", "option", "target", "presentation", "account_status", "vehicle_authorized", "selection_requirement", "selection_result", "theme_id", "theme_name", "previous_theme_id", "access_type", "accessible", "duration_ms", "duration_seconds", "duration_minutes", "error_code", "error_domain", "command", "payment_channel", "product_id", "plan", "mode", "entry_type", "trigger", "charging_type", "count", "record_count", "data_state", "granted", "available", "provider", "type", "category", "category_id", "template_id", "brand", "model_name",
        "model_id", "item_id", "identifier", "activity", "environment", "build_type", "platform", "version", "attempt_number", "outcome", "saved", "shared", "format", "retry", "has_image", "image_width", "image_height", "bytes", "launch_speed", "time_0100", "time_060", "max_g", "max_speed", "sample_count", "ready", "scope_required", "screen_info_display", "orientation", "period", "grant_outcome", "control", "command_status", "required_scopes", "missing_scopes", "vehicle_count", "is_subscribed", "cache_stale", "trial_active", "trial_days_remaining", "level", "toll_status", "period_intent", "offset_intent", "request_origin", "trigger_reason", "trigger_level", "state", "phase", "error_source", "recovery_level", "is_initial", "has_records", "scope", "enabled", "from", "has_coordinate", "has_destination", "key", "keyword_length", "route_count", "screen_info_display_all", "screen_info_display_music", "screen_info_display_order", "screen_info_display_range_achievement", "screen_info_display_reorder", "screen_info_display_tap", "selected_scope", "setting", "to", "rebuild", "elapsed", "map_theme_id", "favorite",
    )

    /**
     * Names must be 1 to 80 characters, start with a letter and continue with letters, digits,
     * underscore, dot or hyphen; "feature_operation" passes, "9start" fails.
     */
    fun validEvent(event: String) = event.length in 1..80 && event.matches(Regex("[A-Za-z][A-Za-z0-9_.-]*"))

    fun umengAttributes(event: String, attributes: Map<String, String>): Map<String, String>? {
        // Null marks an invalid event name, as distinct from an empty map when no key is allowed.
        if (!validEvent(event)) return null
        return attributes.filterKeys(umengFields::contains).mapValues { (_, value) ->
            var safe = value
            // Drops one character at a time until the UTF-8 size is at most 256 bytes: 100
            // three-byte characters (300 bytes) shrink to 85 (255 bytes).
            while (safe.toByteArray(Charsets.UTF_8).size > 256 && safe.isNotEmpty()) safe = safe.dropLast(1)
            safe
        }
    }
}
