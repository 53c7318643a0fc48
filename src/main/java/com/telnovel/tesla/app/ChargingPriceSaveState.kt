/*
 * Progress of saving a charging price: idle, saving, saved or error.
 */
package com.telnovel.tesla.app

enum class ChargingPriceSaveState { IDLE, SAVING, SAVED, ERROR }
