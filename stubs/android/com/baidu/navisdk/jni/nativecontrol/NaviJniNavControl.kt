// Stand-in for the Baidu navigation SDK's native engine handle: there is no native engine.
package com.baidu.navisdk.jni.nativecontrol

class DefaultJniNavControl private constructor() {
    fun getJniEngineAddr(): Long = 0L
    companion object { @JvmField val sInstance = DefaultJniNavControl() }
}
