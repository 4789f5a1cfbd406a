/*
 * Registers exactly one native module, a BridaviaModule built on the given React context, and no
 * view managers, so the package adds no native views.
 */
package com.bridavia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The package an app lists so that React Native registers BridaviaModule. It has no views.
 */
class BridaviaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(BridaviaModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
