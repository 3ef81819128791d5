/*
 * load first clears all four maps, then fills each one by reflection from the factory's
 * key-to-class-name map. Only after that does it call init on every framework module, then on
 * every extern module. So a module's init can already look up any other module by key. MHYCombo's
 * routing and broadcasts read these maps afterwards.
 */
package com.landaren.combo.framework

import android.app.Application
import android.util.Log
import com.landaren.combo.ComboModuleFactoryImpl
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IComboModuleFactory
import com.landaren.combo.extern.api.IComboExternDispatcher
import com.landaren.combo.extern.api.IComboExternInterface
import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.combo.interf.IInstallationModuleInternal
import com.landaren.combo.interf.IPerformanceModule

/**
 * Loads the modules and dispatchers that the factory names and that this project holds, and keeps
 * them by module key.
 */
object ComboInternal {
    private const val TAG = "ComboInternal"

    /**
     * Insertion order follows the order in which the factory's maps iterate, and it sets the order
     * of init and of each broadcast.
     */
    val modules = LinkedHashMap<String, IComboModuleInterfaceRoot>()
    val dispatchers = LinkedHashMap<String, IComboDispatcher>()
    val externModules = LinkedHashMap<String, IComboExternInterface>()
    val externDispatchers = LinkedHashMap<String, IComboExternDispatcher>()

    fun load(app: Application, factory: IComboModuleFactory = ComboModuleFactoryImpl()) {
        modules.clear()
        dispatchers.clear()
        externModules.clear()
        externDispatchers.clear()
        collect(factory.loadComboModules(), modules)
        collect(factory.loadDispatchers(), dispatchers)
        collect(factory.loadExternModules(), externModules)
        collect(factory.loadExternDispatchers(), externDispatchers)
        for (module in modules.values) {
            module.init(app)
        }
        for ((key, module) in externModules) {
            module.init(app, ComboExternContext(key))
        }
        Log.i(TAG, "loaded modules ${modules.keys}, extern modules ${externModules.keys}")
    }

    private inline fun <reified T> collect(names: Map<*, *>, into: MutableMap<String, T>) {
        // T is reified, so the is-check tests against the target map's real value type. Classes
        // that are missing or of the wrong type are skipped with a log.
        for ((key, className) in names) {
            val instance = instantiate(className.toString()) ?: continue
            if (instance is T) {
                into[key.toString()] = instance
            } else {
                Log.w(TAG, "$className is not a ${T::class.java.simpleName}, skipped")
            }
        }
    }

    /**
     * A Kotlin object answers its INSTANCE; any other class is built with its no-arg constructor.
     */
    private fun instantiate(className: String): Any? {
        val clazz = try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            Log.i(TAG, "$className is not part of this project, skipped")
            return null
        }
        return try {
            // getField finds only public fields, and a Kotlin object exposes INSTANCE as one, so
            // the object's single instance is stored. If there is no no-arg constructor, the
            // exception propagates out of load before any init runs.
            clazz.getField("INSTANCE").get(null)
        } catch (e: NoSuchFieldException) {
            clazz.getDeclaredConstructor().newInstance()
        }
    }

    /**
     * A framework module is found before an extern module with the same key.
     */
    fun module(key: String): Any? = modules[key] ?: externModules[key]

    fun performanceModule(): IPerformanceModule? = module("performance") as? IPerformanceModule

    /**
     * Only framework modules that implement IInstallationModuleInternal receive the result; extern
     * modules never see it.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        for (module in modules.values) {
            if (module is IInstallationModuleInternal) {
                module.handleInstallActivityResult(requestCode, resultCode)
            }
        }
    }
}
