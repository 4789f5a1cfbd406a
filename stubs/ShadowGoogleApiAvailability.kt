// Stand-in for Google Play services on the device: no Google-signed Play services package can be
// installed here, so availability is answered as SUCCESS.
package com.bridavia.stubs

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
  /**
   * Always SUCCESS, whereas the real class reports SERVICE_MISSING when Play services are absent.
   */
  @Implementation fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
