// Stand-in for the Play Store's review service: the review library's own FakeReviewManager
// answers the review flow.
package com.bridavia.stubs

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
  companion object {
    @JvmStatic @Implementation fun create(context: Context): ReviewManager = FakeReviewManager(context)
  }
}
