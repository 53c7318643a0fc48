package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.data.CloudKeyRecoveryController
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invoke calls createCloudKeyRecovery again. This reference holds no controller of its own
 * between calls.
 */
internal class CreateCloudKeyRecoveryReference(private val target: MainViewModel) :
    FunctionReferenceImpl(0, target, MainViewModel::class.java, "createCloudKeyRecovery", "createCloudKeyRecovery()Lcom/telnovel/tesla/data/CloudKeyRecoveryController;", 0),
    Function0<CloudKeyRecoveryController> {
        override fun invoke(): CloudKeyRecoveryController = target.createCloudKeyRecovery()
    }
