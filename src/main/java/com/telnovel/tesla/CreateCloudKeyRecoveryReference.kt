/*
 * Exposes the held MainViewModel's createCloudKeyRecovery as a no-argument function. Each call
 * forwards to it again, and nothing is cached here.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.data.CloudKeyRecoveryController

internal class CreateCloudKeyRecoveryReference(private val target: MainViewModel) :
    () -> CloudKeyRecoveryController {
        override fun invoke(): CloudKeyRecoveryController = target.createCloudKeyRecovery()
    }
