// Stand-in for the Baidu navigation SDK's account manager: nobody is signed in.
package com.baidu.navisdk.api.account

object AccountManager {
    @JvmStatic fun getInstance() = this
    fun getBduss(): String? = null
}
