/*
 * Six settings states: loading, ready, saving and three distinct failure outcomes.
 */
package com.telnovel.tesla.app

enum class VehicleSettingsPresentation {
    LOADING,
    READY,
    SAVING,
    LOAD_FAILED,
    AUTHORIZATION_FAILED,
    UPDATE_ROLLED_BACK
}
