/*
 * Exposes native Android features to React Native JavaScript: an in-app review prompt, the
 * launcher badge count, digests of the app's signing certificates, sign-in through Credential
 * Manager, and an app-wide light or dark theme choice. The asynchronous methods settle their
 * Promise on every path, rejecting with short numeric codes. The theme choice lives in memory in
 * nThemeMode, which starts at follow-system. setThemePreference updates it, emits an event only
 * while nListeners is positive, and applies the mode on the UI thread. addListener and
 * removeListeners keep nListeners in step with JavaScript subscriptions.
 */
package com.bridavia

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.play.core.review.ReviewManagerFactory

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONObject

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class BridaviaModule(private val context: ReactApplicationContext) : BridaviaSpec(context) {
  /**
   * Raised by addListener and lowered by removeListeners; setThemePreference emits its event only
   * while this is above zero.
   */
  private var nListeners = 0
  /**
   * Held only in memory; nothing in this class saves or restores it.
   */
  private var nThemeMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

  companion object {
    const val NAME: String = "RNBridavia"
  }

  /**
   * Each byte becomes two lowercase hex digits joined by colons, so bytes 0x0A and 0xFF give
   * "0a:ff".
   */
  private fun hexBytes(a_vBytes: ByteArray): String {
    return a_vBytes.joinToString(":") { "%02x".format(it) }
  }

  /**
   * Any mode other than NO or YES, including follow-system, is reported as "auto".
   */
  private fun modeToThemeStyle(a_nMode: Int): String {
    return when (a_nMode) {
      AppCompatDelegate.MODE_NIGHT_NO -> "light"
      AppCompatDelegate.MODE_NIGHT_YES -> "dark"
      else -> "auto"
    }
  }

  /**
   * Any other string, including "auto" or a typo, falls back to follow-system rather than failing.
   */
  private fun themeStyleToMode(a_szStyle: String): Int {
    return when (a_szStyle) {
      "light" -> AppCompatDelegate.MODE_NIGHT_NO
      "dark" -> AppCompatDelegate.MODE_NIGHT_YES
      else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
  }

  /**
   * Checks Play services availability against the current activity, and returns false when there
   * is no activity.
   */
  private fun isPlayStoreInstalled(): Boolean {
    val vActivity = currentActivity
    if (vActivity != null) {
      return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(vActivity) == ConnectionResult.SUCCESS
    }
    return false
  }

  /**
   * The event name is ignored; only the number of subscriptions matters.
   */
  @ReactMethod
  override fun addListener(eventName: String?) {
    nListeners += 1
  }

  @ReactMethod
  override fun askForRating(promise: Promise) {
    // Rejects with "20" when Play services are not available or no activity exists.
    if (!isPlayStoreInstalled()) {
      promise.reject("20", "ERROR_STORE_SERVICE")
    } else {
      val vManager = ReviewManagerFactory.create(context)
      // Runs in two steps: fetch a ReviewInfo, then launch the flow with it; a failure at either
      // step rejects with "23".
      vManager.requestReviewFlow().addOnCompleteListener { task ->
        if (task.isSuccessful) {
          val vReviewInfo = task.result
          if (vReviewInfo != null) {
            // The activity is read again inside the callback, since it may have gone while the
            // request was running.
            val vActivity = currentActivity
            if (vActivity == null) {
              return@addOnCompleteListener promise.reject("24", "ACTIVITY_DOESNT_EXIST")
            }

            vManager.launchReviewFlow(vActivity, vReviewInfo).addOnCompleteListener { result ->
              if (result.isSuccessful) {
                promise.resolve(null)
              } else {
                promise.reject("23", "TASK_MANAGER_FAILED")
              }
            }
          } else {
            promise.reject("23", "TASK_MANAGER_FAILED")
          }
        } else {
          promise.reject("23", "TASK_MANAGER_FAILED")
        }
      }
    }
  }

  @ReactMethod
  override fun getBadgeCount(promise: Promise) {
    // Always resolves 0; no stored count is read.
    promise.resolve(0)
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Runs synchronously on the JavaScript thread and returns {sha1: [...], sha256: [...]}, with one
   * entry per signer in signer order.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getSignatures(): WritableMap {
    val vSha1 = Arguments.createArray()
    val vSha256 = Arguments.createArray()
    val vResult = Arguments.createMap()

    // GET_SIGNING_CERTIFICATES and signingInfo exist only from API 28, so older devices get two
    // empty arrays.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        val vPackageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // A missing signingInfo gives an empty signer list instead of a null error.
        val vSigners = vPackageInfo.signingInfo?.apkContentsSigners ?: arrayOf()

        for (signature in vSigners) {
          // Compute SHA256 hash
          val sha256 = MessageDigest.getInstance("SHA256")
          // Hashes the encoded certificate bytes of each signer.
          sha256.update(signature.toByteArray())
          val sha256Hash = sha256.digest()
          val sha256Hex = hexBytes(sha256Hash)
          Log.i("SPLTSR", "Signature sha256: $sha256Hex")
          vSha256.pushString(sha256Hex)

          // Compute SHA1 hash
          val sha1 = MessageDigest.getInstance("SHA1")
          sha1.update(signature.toByteArray())
          val sha1Hash = sha1.digest()
          val sha1Hex = hexBytes(sha1Hash)
          Log.i("SPLTSR", "Signature sha1: $sha1Hex")
          vSha1.pushString(sha1Hex)
        }
      } catch (_: PackageManager.NameNotFoundException) {
        // Package not found, ignore
      } catch (_: NoSuchAlgorithmException) {
        // Algorithm not found, ignore
      }
    }

    // Both keys are always present, even when the arrays are empty or the loop stopped early on an
    // exception.
    vResult.putArray("sha1", vSha1)
    vResult.putArray("sha256", vSha256)

    return vResult
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  override fun getThemePreference(): String {
    return modeToThemeStyle(nThemeMode)
  }

  @ReactMethod
  override fun loginWithGoogle(clientId: String, nonce: String, promise: Promise) {
    // All device accounts are offered rather than only ones used before, and auto-select is off so
    // the user always chooses; the nonce is carried in the issued ID token.
    val googleIdOption = GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(clientId)
      .setAutoSelectEnabled(false)
      .setNonce(nonce)
      .build()

    val request = GetCredentialRequest.Builder()
      .addCredentialOption(googleIdOption)
      .build()

    val activity = reactApplicationContext.currentActivity

    // Both activity checks reject with the same "1001" code, so JavaScript sees one error either
    // way.
    if (!context.hasCurrentActivity()) {
      promise.reject("1001", "Error: no activity")

      return
    }

    if (activity == null) {
      promise.reject("1001", "Error: no activity")

      return
    }

    // Built from the activity because the credential picker is shown as UI over it.
    val credentialManager = CredentialManager.create(activity)

    // Each call gets its own scope on the main dispatcher, and immediate starts it at once when
    // already on the main thread. getCredential suspends until the user finishes or cancels.
    CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
      try {
        val result = credentialManager.getCredential(activity, request)
        val credential = result.credential
        val response = JSONObject()

        // Every resolved JSON string carries credential_type, set to passkey, password or
        // id_token, plus the matching fields.
        when (credential) {
          is PublicKeyCredential -> {
            response.put("passkey", credential.authenticationResponseJson)
            response.put("credential_type", "passkey")

            promise.resolve(response.toString())
          }
          is PasswordCredential -> {
            response.put("username", credential.id)
            response.put("password", credential.password)
            response.put("credential_type", "password")

            promise.resolve(response.toString())
          }
          is CustomCredential -> {
            // Only the Google ID token custom type is accepted; other custom types and token parse
            // failures reject.
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
              try {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                response.put("credential_type", "id_token")
                response.put("id_token", googleIdTokenCredential.idToken)

                promise.resolve(response.toString())
              } catch (_: GoogleIdTokenParsingException) {
                promise.reject("1001", "Login cancelled or failed")
              }
            } else {
              promise.reject("1001", "Login cancelled or failed")
            }
          }
          else -> {
            promise.reject("1001", "Login cancelled or failed")
          }
        }
      } catch (_: GetCredentialException) {
        // User cancellation and real failures map to the same rejection, so JavaScript cannot tell
        // them apart.
        promise.reject("1001", "Login cancelled or failed")
      }
    }
  }

  @ReactMethod
  override fun removeListeners(count: Int) {
    nListeners -= count
  }

  @ReactMethod
  override fun setBadgeCount(count: Int) {
    // A count of zero removes the badge rather than showing a zero.
    if (count == 0) {
      ShortcutBadger.removeCount(context)
    } else {
      ShortcutBadger.applyCount(context, count)
    }
  }

  @ReactMethod
  override fun setThemePreference(themeStyle: String) {
    val vThemeMode = themeStyleToMode(themeStyle)

    // Returning early on an unchanged mode avoids a duplicate event and a needless night-mode
    // change.
    if (vThemeMode == nThemeMode) {
      return
    }

    nThemeMode = vThemeMode

    // The event carries {style: "light" | "dark" | "auto"} under the name
    // "bridavia.theme-preference".
    if (0 < nListeners) {
      val vEvent = Arguments.createMap()
      vEvent.putString("style", modeToThemeStyle(vThemeMode))

      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("bridavia.theme-preference", vEvent)
    }

    // setDefaultNightMode is run on the UI thread because it may recreate running activities.
    UiThreadUtil.runOnUiThread {
      AppCompatDelegate.setDefaultNightMode(vThemeMode)
    }
  }
}
