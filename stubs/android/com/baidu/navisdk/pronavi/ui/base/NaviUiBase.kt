// Stand-in for the Baidu navigation SDK's guidance UI base: a component with a lifecycle, a scene-aware UI context holding data models.
package com.baidu.navisdk.pronavi.ui.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class RGUiContext {
    private val models = HashMap<Class<*>, Any>()
    val scenes = LinkedHashSet<String>()
    var currentScene: String? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getModel(type: Class<T>): T = models.getOrPut(type) { type.getDeclaredConstructor().newInstance() } as T
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getDataModel(type: Class<T>): T? = models[type] as T?
    fun isCurrentScene(vararg names: String) = currentScene in names
    fun hasScene(vararg names: String) = names.any { it in scenes }
}

abstract class RGUiComponent<C : RGUiContext>(val context: C) : LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    open val tag: String get() = javaClass.simpleName
    var rootView: View? = null

    open fun onCreate() { registry.currentState = Lifecycle.State.CREATED }
    open fun onSceneChanged(previousScene: String?, currentScene: String?, data: Bundle?) {}
}
