/*
 * Chains sub-jobs in order. start gives this job's inputs to the first sub-job. Each sub-job that
 * resolves adds its outputs and starts the next one with this job's inputs plus all outputs so
 * far. This job resolves after the last sub-job. Null entries passed to the constructor are
 * skipped, and with no sub-jobs start rejects with code -1.
 */
package com.aldalix.base

open class SequenceJob<T>(vararg subJobs: Job<*>?) : Job<T>() {
    private val _subJobs = mutableListOf<Job<*>>()
    private var _current = 0

    init {
        subJobs.forEach {
            if (it != null) {
                addSubJob(it)
            }
        }
    }

    override fun start() {
        _current = 0
        if (_subJobs.isNotEmpty()) {
            _subJobs[0].apply {
                addInputs(this@SequenceJob.inputs)
                start()
            }
        } else {
            reject(-1, "subJobs is empty.")
        }
    }

    override fun cancel() {
    }

    fun clearSubJobs() {
        _subJobs.clear()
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

    fun removeSubJob(subJob: Job<*>) {
        _subJobs.remove(subJob)
    }

    private fun onSubJobResolved(job: Job<*>) {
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
                addInputs(this@SequenceJob.inputs)
                addInputs(this@SequenceJob.outputs)
                start()
            }
        }
    }

    private fun onSubJobRejected(code: Int, msg: String) {
        reject(code, msg)
    }

    private fun onSubJobFatal(code: Int, error: Exception) {
        fatal(code, error)
    }
}
