/*
 * Runs sub-jobs one after another. The first gets this job's inputs, and each later one gets this
 * job's inputs plus the outputs gathered from every sub-job finished so far. When the last one
 * resolves, this job resolves with the gathered outputs. A sub-job's rejection or fatal error is
 * passed on to this job, so sub-jobs must be added through addSubJob to have these listeners
 * attached.
 */
package com.aldalix.base

open class RelateSequenceJob : Job<RelateSequenceJob> {
    private val _subJobs = mutableListOf<Job<*>>()
    private var _current = 0

    constructor(vararg subJobs: Job<*>) {
        subJobs.forEach {
            addSubJob(it)
        }
    }

    constructor(subJobs: List<Job<*>>) {
        subJobs.forEach {
            addSubJob(it)
        }
    }

    override fun start() {
        _current = 0
        if (_subJobs.isNotEmpty()) {
            _subJobs[0].apply {
                addInputs(this@RelateSequenceJob.inputs)
                start()
            }
        } else {
            reject(-1, "subJobs is empty.")
        }
    }

    override fun cancel() {
        _subJobs.forEach {
            it.cancel()
        }
    }

    fun addSubJob(subJob: Job<*>) {
        subJob.listen()
            .onResolved { _, _ ->
                onSubJobResolved(subJob)
            }.onRejected { _, r ->
                reject(r.code, r.msg)
            }.onFatal { _, e ->
                fatal(e.code, e.err)
            }
            .done()
        _subJobs.add(subJob)
    }

    private fun onSubJobResolved(job: Job<*>) {
        // _current is 0 only when the first sub-job of a run finishes, so outputs left from an
        // earlier run are cleared at that point.
        if (_current == 0) {
            // 清除上一环节的 outputs
            clearOutputs()
        }
        _current++
        // 添加这一环节的 outputs
        addOutputs(job.outputs)
        // 如果是最后一个作业
        if (_current == _subJobs.size) {
            // 完结输出
            resolve()
        } else {
            // 启动前一个作业的输出就是下一个作业的输入
            _subJobs[_current].apply {
                clearInputs()
                addInputs(this@RelateSequenceJob.inputs)
                addInputs(this@RelateSequenceJob.outputs)
                start()
            }
        }
    }
}
