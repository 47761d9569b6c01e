package com.aldalix.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

/**
 * Callbacks registered on the result take effect only once confirm() is called.
 */
infix fun LiveData<JobState>.ob(owner: LifecycleOwner?) = JobStateObserver(owner, this)
