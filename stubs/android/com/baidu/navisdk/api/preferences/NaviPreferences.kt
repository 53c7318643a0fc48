// Stand-in for the Baidu navigation SDK's preferences: values kept in memory.
package com.baidu.navisdk.api.preferences

object PreferencesManager {
    class Preferences {
        private val values = HashMap<String, Any>()
        fun putString(key: String, value: String?) { if (value == null) values.remove(key) else values[key] = value }
        fun getString(key: String, def: String): String = values[key] as? String ?: def
        fun putBoolean(key: String, value: Boolean) { values[key] = value }
        fun getBoolean(key: String, def: Boolean): Boolean = values[key] as? Boolean ?: def
    }
    private val common = Preferences()
    @JvmStatic fun getInstance() = this
    fun getCommonPreferences() = common
}
