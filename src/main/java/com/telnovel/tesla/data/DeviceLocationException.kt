/*
 * An exception whose message is the reason code it carries.
 */
package com.telnovel.tesla.data

internal class DeviceLocationException(val reasonCode: String) : Exception(reasonCode)
