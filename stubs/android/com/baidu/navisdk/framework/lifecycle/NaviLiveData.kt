// Stand-in for the Baidu navigation SDK's mediator live data.
package com.baidu.navisdk.framework.lifecycle

import androidx.lifecycle.MediatorLiveData

open class BNMediatorLiveData<T> : MediatorLiveData<T>()
