/*
 * Wraps a LiveData of JobState in a builder. Each on* call stores a callback in one shared
 * RealObserver and returns the builder, and confirm then registers that observer for the owner.
 * Callbacks must therefore be set before confirm, and setting the same slot twice keeps only the
 * last one.
 */
package com.aldalix.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * # JobStateObserver
 *    为 LiveData<JobState> 提供更为方便的观察回调
 *
 * data:  任务观察的 LiveData
 * owner: 目标生命周期的拥有者
 */
class JobStateObserver(
	val owner: LifecycleOwner?,
	val data: LiveData<JobState>
) {
	private class RealObserver: Observer<JobState> {
		var sticky = true
		var onStandBy:   ((JobState.Standby  ) -> Unit)? = null
		var onProcessing:((JobState.Processing) -> Unit)? = null
		var onResolved:  ((JobState.Resolved ) -> Unit)? = null
		var onRejected:  ((JobState.Rejected ) -> Unit)? = null
		var onFatal:     ((JobState.Fatal    ) -> Unit)? = null
		var onNegative:  ((JobState          ) -> Unit)? = null
		var onDone:      ((JobState          ) -> Unit)? = null
		/**
		 * Resolved runs onResolved and then onDone. Rejected and Fatal run their own callback,
		 * then onDone, then onNegative. Standby and Processing run only their own callback, and
		 * any unset slot is skipped.
		 */
		override fun onChanged(state: JobState) {
			// When not sticky, the first delivered (already present) value is skipped
			if (!sticky) {
				// Flipping the flag back to true means only one delivery is ever dropped; every
				// later change is dispatched.
				sticky = true
				return
			}
			when(state){
				is JobState.Standby   -> onStandBy?.invoke(state)
				is JobState.Processing-> onProcessing?.invoke(state)
				is JobState.Resolved  -> {
					onResolved?.invoke(state)
					onDone?.invoke(state)
				}
				is JobState.Rejected  -> {
					onRejected?.invoke(state)
					onDone?.invoke(state)
					onNegative?.invoke(state)
				}
				is JobState.Fatal     -> {
					onFatal?.invoke(state)
					onDone?.invoke(state)
					onNegative?.invoke(state)
				}
			}
		}
	}
	private val realObserver = RealObserver()
	fun onStandBy(cb:    (JobState.Standby)   -> Unit) = this.also { realObserver.onStandBy = cb }
	fun onProcessing(cb: (JobState.Processing)-> Unit) = this.also { realObserver.onProcessing = cb }
	fun onResolved(cb:   (JobState.Resolved)  -> Unit) = this.also { realObserver.onResolved = cb }
	fun onRejected(cb:   (JobState.Rejected)  -> Unit) = this.also { realObserver.onRejected = cb }
	fun onFatal(cb:      (JobState.Fatal)     -> Unit) = this.also { realObserver.onFatal = cb }
	/**
	 * Puts the same callback in both the rejected and fatal slots, so a later onRejected or
	 * onFatal call replaces it for that one state only.
	 */
	fun onFailed(cb:     (JobState)           -> Unit) = this.also{
		realObserver.onRejected = cb
		realObserver.onFatal = cb
	}
	fun onNegative(cb:   (JobState)           -> Unit) = this.also { realObserver.onNegative = cb }
	fun onDone(cb:       (JobState)           -> Unit) = this.also { realObserver.onDone = cb }
	fun confirm(sticky: Boolean = false): LiveData<JobState> {
		// With no owner nothing is observed and no callback will ever run, but the data is still
		// returned.
		if (owner == null)
			return data
		// With the default false, the first delivery after observe is dropped; pass true to
		// receive it.
		realObserver.sticky = sticky
		data.observe(owner, realObserver)
		return data
	}
}

/**
 * Lets callers write data ob owner to start the builder.
 */
infix fun LiveData<JobState>.ob(owner: LifecycleOwner?) = JobStateObserver(owner, this)
