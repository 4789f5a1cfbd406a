/*
 * Declares the operations the JavaScript-facing module must provide on top of React Native's
 * context-bound base module; BridaviaModule supplies each one.
 */
package com.bridavia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The internal constructor limits subclassing calls to this Kotlin module.
 */
abstract class BridaviaSpec internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  abstract fun addListener(eventName: String?)

  abstract fun askForRating(promise: Promise)

  abstract fun getBadgeCount(promise: Promise)

  abstract fun getThemePreference(): String

  abstract fun loginWithGoogle(clientId: String, nonce: String, promise: Promise)

  abstract fun removeListeners(count: Int)

  abstract fun setBadgeCount(count: Int)

  abstract fun setThemePreference(themeStyle: String)
}
