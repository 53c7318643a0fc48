// Stand-in for the Baidu navigation SDK's native guidance control: keeps the speak mode it is given.
package com.baidu.navisdk.jni.nativeif

object JNIGuidanceControl {
    var speakMode = 0
        private set
    @JvmStatic fun getInstance() = this
    fun setSpeakMode(mode: Int) { speakMode = mode }
}
