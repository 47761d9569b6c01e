/*
 * Runs sub-jobs one after another and starts the next only when the previous resolves. It stops at
 * the first rejection or fatal error and passes it on as its own result with the same code.
 */
package com.aldalix.base

open class JustSequenceJob: Job<JustSequenceJob> {
	constructor(vararg subJobs: Job<*>){
		subJobs.forEach(this::addSubJob)
	}
	constructor(subJobs: List<Job<*>>){
		subJobs.forEach(this::addSubJob)
	}

	private val _subJobs = mutableListOf<Job<*>>()
	private var _current = 0

	override fun cancel() {
		_subJobs.forEach { job: Job<*> -> job.cancel() }
	}
	override fun start() {
		_current = 0
		if (_subJobs.isNotEmpty()){
			val job = _subJobs[0]
			// Only the first sub-job is given this job's inputs.
			job.addInputs(inputs)
			job.start()
		}
		else reject(-1, "subJobs is empty.")
	}

	private fun addSubJob(
		subJob: Job<*>
	){
		subJob.listen()
			.onResolved{ _, _ -> onSubJobResolved(subJob) }
			.onRejected{ _, state -> reject(state.code, state.msg) }
			.onFatal   { _, state ->    fatal(state.code, state.err) }
			.done()
		_subJobs.add(subJob)
	}

	private fun onSubJobResolved(job: Job<*>){
		if (_current == 0)
			clearOutputs()
		_current++
		addOutputs(job.outputs)
		// With three sub-jobs, the third resolve makes _current 3, equal to the size. The job then
		// resolves with the outputs of all three combined.
		if (_current == _subJobs.size) {
			resolve()
		} else {
			_subJobs[_current].start()
		}
	}
}
