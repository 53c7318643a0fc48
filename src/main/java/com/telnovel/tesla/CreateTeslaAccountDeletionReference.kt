package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.TeslaAccountDeletionPage
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invoke calls createTeslaAccountDeletion again. No page is cached in this reference between
 * calls.
 */
internal class CreateTeslaAccountDeletionReference(private val target: MainViewModel) :
    FunctionReferenceImpl(0, target, MainViewModel::class.java, "createTeslaAccountDeletion", "createTeslaAccountDeletion()Lcom/telnovel/tesla/app/TeslaAccountDeletionPage;", 0),
    Function0<TeslaAccountDeletionPage> {
        override fun invoke(): TeslaAccountDeletionPage = target.createTeslaAccountDeletion()
    }
