/*
 * Describes a job's state as a closed set: waiting, in progress, or ended as resolved, rejected or
 * fatal, each carrying an optional payload, with shared default instances in the companion.
 */
package com.aldalix.base

sealed class JobState {
	data class Standby(
		val data: Any? = null
	) : JobState() {
		override fun toString(): String = "JobState.Standby"
	}
	
	data class Processing(
		val current: Long = 0,
		val total: Long = 0,
		val data: Any? = null
	) : JobState() {
		/**
		 * Progress is shown but data is not, e.g. Processing(3, 10) prints JobState.Processing
		 * [3/10].
		 */
		override fun toString(): String = "JobState.Processing [$current/$total]"
	}

	data class Resolved(
		val input: Any? = null,
		val output: Any? = null
	) : JobState() {
		override fun toString(): String = "JobState.Resolved"
	}
	
	data class Rejected(
		val code: Int = 0,
		val msg: String = "",
		val inputs: Any? = null
	) : JobState() {
		override fun toString(): String = "JobState.Rejected, [$code]$msg"
	}
	
	data class Fatal(
		val code: Int = 0,
		val err: Exception = java.lang.Exception(),
		val inputs: Any? = null
	) : JobState() {
		override fun toString(): String = "JobState.Fatal, [$code]$err"
	}

	companion object {
		val STAND_BY = Standby()
		val PROCESSING = Processing()
		val RESOLVED = Resolved()
		val REJECTED = Rejected()
		val FATAL = Fatal()
	}

	/**
	 * Only the three outcome types count as finished; Standby and Processing do not.
	 */
	val finished get() = this is Resolved || this is Rejected || this is Fatal
}
