// Stand-in for the newer Umeng push registration callback: the served push 6.0.1 callback under its newer name, so PushAgent.register accepts it.
package com.umeng.message.api

interface UPushRegisterCallback : com.umeng.message.IUmengRegisterCallback
