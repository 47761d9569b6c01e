/*
 * Gates a job behind the _invoked flag, which start sets and a callback after interval clears;
 * startWhatever ignores the flag.
 */
package com.aldalix.base

/**
 * 如果操作的频率太高
 * 可以限定操作执行的间隔
 *
 * @param limited 间隔时间限定，单位：ms
 */
class IntervalLimited(limited: Long = 1000, job: (() -> Unit)?= null) {
	private var _invoked: Boolean = false
	private var _interval = limited
	private var _job = job
	private var _timer = Timer()
	
	val invoked: Boolean get() = _invoked
	val interval: Long get() = _interval
	
	fun setJob(job: (() -> Unit)?) {
		_job = job
	}
	
	fun start(job: (() -> Unit)? = null): Boolean {
		if (invoked) return false
		
		_invoked = true

		// A passed job replaces the stored one for this call, since invoking it yields non-null
		// Unit and skips the elvis branch.
		job?.invoke() ?: _job?.invoke()
		
		_timer.singleShot(interval) { _invoked = false }
		
		return true
	}
	
	fun startWhatever(job: (() -> Unit)? = null) {
		job?.invoke() ?: _job?.invoke()
	}
}
