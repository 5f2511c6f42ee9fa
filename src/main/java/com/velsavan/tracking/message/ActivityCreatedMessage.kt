package com.velsavan.tracking.message

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference

/**
 * Posted sticky when the main activity is created. The activity is held weakly; intentData is the
 * launching intent's data, if any.
 */
data class ActivityCreatedMessage(val activity: WeakReference<Activity>, val intentData: Uri?)
