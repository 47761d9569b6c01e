/*
 * Runs a fixed list of sub-jobs side by side and finishes once every one has resolved, rejected or
 * hit a fatal error. Each sub-job is listened to at construction and tagged with its list index.
 * Results gather in a map by index until its size matches the list. The combined state and the
 * per-job states and outputs are then published in list order.
 */
package com.aldalix.base

open class JustParallelJob: Job<JustParallelJob> {
	constructor(subJobs: List<Job<*>>){
		var index = 0
		subJobs.forEach { addSubJob(index++, it) }
	}
	constructor(vararg subJobs: Job<*>){
		subJobs.forEachIndexed(this::addSubJob)
	}
	private val _subJobs = mutableListOf<Job<*>>()
	private val _subJobResults = mutableMapOf<Int, JobState>()
	var subJobStates: List<JobState> get() { return getOutputOr("jobResults", listOf()) }
		private set(value){ setOutput("jobResults", value) }
	var subJobOutputs: List<Map<String, Any?>> get() { return getOutputOr("jobOutputs", listOf()) }
		private set(value){ setOutput("jobOutputs", value) }
	override fun cancel() {
		_subJobs.forEach { job: Job<*> -> job.cancel() }
	}
	override fun start() {
		// Cancelling and clearing first means a restart begins with no results left over from an
		// earlier run.
		cancel()
		_subJobResults.clear()
		// The first sub-job is started below, so each sub-job starts once.
		_subJobs.drop(1).forEach { job: Job<*> ->
			job.addInputs(inputs)
			job.start()
		}
		if (_subJobs.isNotEmpty()){
			val job = _subJobs[0]
			job.addInputs(inputs)
			job.start()
		}
		else reject(-1, "subJobs is empty.")
	}
	private fun addSubJob(
		index: Int,
		subJob: Job<*>
	){
		subJob.listen()
			.onResolved{ _, state -> onSubJobFinish(index, state) }
			.onRejected{ _, state -> onSubJobFinish(index, state) }
			.onFatal   { _, state -> onSubJobFinish(index, state) }
			.done()
		_subJobs.add(subJob)
	}
	private fun onSubJobFinish(index: Int, state: JobState){
		_subJobResults[index] = state
		checkJobResults()
	}
	private fun checkJobResults(){
		// Only a full set of results goes on. A repeat report from one index overwrites its entry
		// and does not raise the count.
		if (_subJobResults.size != _subJobs.size) return
		val subJobStates = mutableListOf<JobState>()
		val subJobOutputs = mutableListOf<Map<String, Any?>>()
		var jobState: JobState = JobState.Resolved()
		var index = 0
		// Overall state takes the worst sub-job state: Fatal over Rejected over Resolved
		_subJobs.forEach {
			val subJobState = _subJobResults[index++]!!
			// Example: Rejected(3), Rejected(5), Fatal(7) leaves Rejected(3) after the second
			// step, because a later Rejected never replaces an earlier one. Fatal(7) then replaces
			// it at the end.
			if ((jobState is JobState.Resolved && subJobState is JobState.Rejected) ||
			    (jobState !is JobState.Fatal    && subJobState is JobState.Fatal)
			){
				jobState = subJobState
			}
			subJobStates += subJobState
			subJobOutputs += it.outputs
		}
		this.subJobStates  = subJobStates
		this.subJobOutputs = subJobOutputs
		when(jobState){
			is JobState.Resolved-> resolve()
			is JobState.Rejected-> jobState.let { reject(it.code, it.msg) }
			is JobState.Fatal   -> jobState.let {    fatal(it.code, it.err) }
			else -> {}
		}
	}
}
