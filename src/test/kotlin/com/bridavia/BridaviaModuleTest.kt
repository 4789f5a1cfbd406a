/*
 * Runs BridaviaModule under Robolectric through ReactHostStandIn and checks each JS-facing method
 * by the event it emits, the intent it broadcasts or how its promise settles. Each test gets a
 * fresh host and module from the property initialisers. The credential stub keeps its account in
 * static state, but its @Resetter restores the default account between tests, so nulling it in one
 * test does not leak into another.
 */
package com.bridavia

import androidx.appcompat.app.AppCompatDelegate
import com.bridavia.stubs.ShadowCredentialManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridaviaModuleTest {
  /**
   * JUnit builds a new instance for every test, so recorded events and listener counts never carry
   * over between tests.
   */
  private val host = ReactHostStandIn()
  private val module = host.module

  @Test
  fun packageRegistersOneModuleNamedRNBridavia() {
    assertEquals("RNBridavia", module.name)
    assertTrue(BridaviaPackage().createViewManagers(host.context).isEmpty())
  }

  @Test
  fun themePreferenceEmitsOnChangeAndSetsNightMode() {
    module.addListener("bridavia.theme-preference")
    module.setThemePreference("dark")
    host.idle()
    assertEquals("dark", module.getThemePreference())
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    // Reflection confirms that getThemePreference is exposed as a blocking synchronous method, so
    // JS receives its value directly instead of through a promise.
    assertTrue(BridaviaModule::class.java.getMethod("getThemePreference").getAnnotation(ReactMethod::class.java)!!.isBlockingSynchronousMethod)

    // Setting "dark" again emits nothing, and the unknown "sepia" is stored as "auto" and emitted
    // as "auto". The recorded events are therefore only dark, then auto.
    module.setThemePreference("dark")
    module.setThemePreference("sepia")
    assertEquals("auto", module.getThemePreference())
    assertEquals(listOf("dark", "auto"), host.events.map { (it.second as ReadableMap).getString("style") })
    assertTrue(host.events.all { it.first == "bridavia.theme-preference" })
  }

  @Test
  fun noThemeEventWhileListenerCountIsBelowZero() {
    // Removing one listener when none were added takes the count to -1. Two adds bring it to 1,
    // and only then does a change emit an event.
    module.removeListeners(1)
    module.setThemePreference("light")
    assertEquals(0, host.events.size)
    module.addListener("bridavia.theme-preference")
    module.addListener("bridavia.theme-preference")
    module.setThemePreference("dark")
    assertEquals(1, host.events.size)
  }

  @Test
  fun badgeCountIsBroadcastToTheLauncher() {
    // Installs the launcher activity and badge receiver before any broadcast is sent.
    host.installApp(byteArrayOf(1))
    module.setBadgeCount(3)
    assertEquals(3, shadowOf(host.app).broadcastIntents.last().getIntExtra("badge_count", -1))
    // A count of zero is still broadcast rather than skipped, and getBadgeCount then resolves with
    // 0.
    module.setBadgeCount(0)
    assertEquals(0, shadowOf(host.app).broadcastIntents.last().getIntExtra("badge_count", -1))
    assertEquals(listOf("resolve", 0), host.settle(module::getBadgeCount))
  }

  @Test
  fun signaturesAreHexDigestsOfEachSigner() {
    // With no signer installed, both keys are present and each holds an empty list.
    assertEquals("{sha1=[], sha256=[]}", module.getSignatures().toString())
    host.installApp("bridavia example certificate".toByteArray())
    val signatures = module.getSignatures()
    // The expected values are lower-case, colon-separated hex: 20 bytes for SHA-1 and 32 bytes for
    // SHA-256 of the certificate bytes.
    assertEquals("b2:9a:17:e6:75:a2:56:45:10:13:00:31:e0:b2:50:ee:5f:f6:89:73", signatures.getArray("sha1")!!.getString(0))
    assertEquals(
      "90:8c:fb:a4:e6:a2:a6:68:8f:df:a7:c4:77:66:19:9d:9b:5e:a9:2a:b6:6d:db:42:33:c2:28:11:39:5d:7f:23",
      signatures.getArray("sha256")!!.getString(0),
    )
  }

  @Test
  fun ratingNeedsAnActivity() {
    // Without a current activity, the review request rejects with code "20" and
    // ERROR_STORE_SERVICE. After resume, the fake review manager lets it resolve with null.
    assertEquals(listOf("reject", "20", "ERROR_STORE_SERVICE"), host.settle(module::askForRating))
    host.resumeActivity()
    assertEquals(listOf("resolve", null), host.settle(module::askForRating))
  }

  @Test
  fun loginWithGoogleResolvesTheIdToken() {
    val login = { p: Promise -> module.loginWithGoogle("client-id", "nonce", p) }
    // Without an activity, login rejects with code "1001". After resume, the promise's first
    // argument is a JSON string that holds the credential type and token.
    assertEquals(listOf("reject", "1001", "Error: no activity"), host.settle(login))
    host.resumeActivity()
    val result = JSONObject(host.settle(login)[1] as String)
    assertEquals("id_token", result.getString("credential_type"))
    assertTrue(result.getString("id_token").isNotEmpty())

    // Clearing the stub's account makes the provider fail, and the module reports this under the
    // same code "1001" with a different message.
    ShadowCredentialManager.account = null
    assertEquals(listOf("reject", "1001", "Login cancelled or failed"), host.settle(login))
  }
}
