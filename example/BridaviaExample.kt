// The example: plays React Native's part, since RN's JS side and native bridge can't run here.
// It creates the React context as RN does, gets the module through BridaviaPackage, sets the
// device up as an installed app and launcher would be, and calls every method as JS would.
// Start it with: mvn -B test -Dtest=BridaviaExample
package com.bridavia

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** React Native's side: the context it creates, whose JS event emitter records each event. */
class ReactHostStandIn {
  val app = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Any?>>()
  /**
   * Any JS module interface that is asked for gets a proxy that records the first two arguments of
   * every call as an event name and payload, the shape of emit(eventName, data), in the order the
   * calls arrive.
   */
  val context = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
        events.add(args[0] as String to args[1])
      } as T
  }
  /**
   * The module is obtained the way React Native obtains it, through the package; single() throws
   * unless the package lists exactly one module.
   */
  val module = BridaviaPackage().createNativeModules(context).single() as BridaviaModule

  /** Installs the app as a launcher would see it: a launcher activity, a badge receiver and a signing certificate. */
  fun installApp(certificate: ByteArray) {
    val packageManager = shadowOf(app.packageManager)
    val launcher = ComponentName(app, Activity::class.java)
    // Registers an activity in the app's own package with a MAIN/LAUNCHER filter, so a query for
    // the app's launcher activity resolves to it.
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // A receiver in another package that answers the BADGE_COUNT_UPDATE action, so a broadcast of
    // that action has a receiver to resolve to.
    val badgeReceiver = ComponentName("com.bridavia.launcher", "com.bridavia.launcher.BadgeReceiver")
    packageManager.addReceiverIfNotPresent(badgeReceiver)
    packageManager.addIntentFilterForReceiver(badgeReceiver, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
    // The given bytes become the app's only signing certificate; getSignatures reports digests of
    // exactly these bytes, so the printed digests change with the bytes.
    val signingInfo = SigningInfo()
    shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
    packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
  }

  /**
   * Builds an activity through its whole lifecycle and hands it to the context as the resumed
   * host. Until this is called, the context has no current activity.
   */
  fun resumeActivity() = context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

  /**
   * Robolectric's main looper holds posted work until it is idled, so anything a module method
   * posts runs only here.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Calls a method with a JS promise, idles the main looper and gives how the promise settled: the method and its arguments. */
  fun settle(call: (Promise) -> Unit): List<Any?> {
    val settled = mutableListOf<Any?>()
    // The promise proxy records the name of the method that settles it, followed by that method's
    // arguments. For example, reject("20", "ERROR_STORE_SERVICE") gives [reject, 20,
    // ERROR_STORE_SERVICE].
    call(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
      settled.add(method.name)
      settled.addAll(args)
    } as Promise)
    // Idling after the call lets work that the method posted to the main looper settle the promise
    // before the list is returned.
    idle()
    return settled
  }
}

@RunWith(RobolectricTestRunner::class)
class BridaviaExample {
  @Test
  fun run() {
    val host = ReactHostStandIn()
    // The app is installed and the activity resumed before any module call, so the launcher entry,
    // badge receiver, signer and current activity are all in place.
    host.installApp("bridavia example certificate".toByteArray())
    host.resumeActivity()
    val module = host.module
    println("module: ${module.name}")

    // Adds a theme listener first, so that the theme change below is reported as an event.
    module.addListener("bridavia.theme-preference")
    module.setThemePreference("dark")
    // Runs anything setThemePreference posted to the main looper before night mode is read.
    host.idle()
    println("getThemePreference: ${module.getThemePreference()}, night mode: ${AppCompatDelegate.getDefaultNightMode()}, events: ${host.events}")

    module.setBadgeCount(5)
    // The extras of the most recent broadcast show the count that setBadgeCount sent.
    println("setBadgeCount(5) broadcast: ${shadowOf(host.app).broadcastIntents.lastOrNull()?.extras}")
    println("getBadgeCount: ${host.settle(module::getBadgeCount)}")
    println("getSignatures: ${module.getSignatures()}")
    println("askForRating: ${host.settle(module::askForRating)}")
    // The stub credential provider answers the request, so this prints the promise's settlement
    // built from its unsigned token.
    println("loginWithGoogle: ${host.settle { module.loginWithGoogle("bridavia-client-id", "bridavia-nonce", it) }}")
  }
}
