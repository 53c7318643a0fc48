/*
 * Lists why a JSON decode can fail. Each reason carries a stable snake_case code, which
 * JsonDecodeResult.Failure exposes as reasonCode.
 */
package com.telnovel.tesla.network

enum class JsonDecodeReason(val code: String) {
    MALFORMED_JSON("malformed_json"),
    ROOT_NOT_OBJECT("root_not_object"),
    SERVER_REJECTED("server_rejected"),
    UNSUPPORTED_SCHEMA_VERSION("unsupported_schema_version"),
    MISSING_REQUIRED_FIELD("missing_required_field"),
    INVALID_FIELD_TYPE("invalid_field_type"),
    INVALID_FIELD_VALUE("invalid_field_value"),
    UNKNOWN_ENUM_VALUE("unknown_enum_value"),
}
