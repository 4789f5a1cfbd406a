// Stand-in for the device's credential provider, a sign-in service that can't run here. It answers
// the Google ID option for the account it holds with an unsigned ID token made from the request's
// server client id and nonce, and fails with GetCredentialException when it holds no account.
package com.bridavia.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.concurrent.Executor

@Implements(CredentialManager::class)
class ShadowCredentialManager {
  companion object {
    const val DEFAULT_ACCOUNT = "user@bridavia.example"

    /** The Google account the provider holds; null when it holds none. */
    @JvmStatic var account: String? = DEFAULT_ACCOUNT

    @JvmStatic @Resetter fun reset() {
      account = DEFAULT_ACCOUNT
    }

    private fun encode(json: JSONObject): String =
      Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  /**
   * The cancellation signal and context are ignored here, so a request is answered even after its
   * signal is cancelled, unlike the platform CredentialManager, which stops the request on
   * cancellation.
   */
  @Implementation
  fun getCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
  ) {
    val holder = account
    val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
    executor.execute {
      if (holder == null || option == null) {
        callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
      } else {
        val google = GetGoogleIdOption.createFrom(option.credentialRetrievalData)
        val claims = JSONObject().put("sub", holder).put("aud", google.serverClientId).put("nonce", google.nonce)
        val token = encode(JSONObject().put("alg", "none")) + "." + encode(claims) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(holder).setIdToken(token).build()
        callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
      }
    }
  }
}
