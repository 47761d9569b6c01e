/*
 * pValue reads value but writes through postValue, so a read right after a write may still see the
 * old state; the NsbLiveData version skips null instead of posting it.
 */
package com.aldalix.classextend

import androidx.lifecycle.MutableLiveData
import com.aldalix.base.JobState
import com.aldalix.base.NsbLiveData

var MutableLiveData<JobState>.pValue : JobState?
get() = value
set(v:JobState?) { postValue(v) }

var NsbLiveData<JobState>.pValue : JobState?
get() = value
set(v:JobState?) { postValue(v ?: return) }
