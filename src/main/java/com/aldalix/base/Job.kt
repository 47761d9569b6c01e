/*
 * Runs a unit of work and reports its outcome to listeners on each listener's own thread. A
 * subclass implements start and cancel, then calls resolve, reject, fatal or processing. Each of
 * these posts one Message per registered listener to that listener's ListenerHandler. The handler
 * rebuilds a JobState from the message Bundle and calls the listener's typed callback. The lambda
 * helpers wrap callbacks in a self-removing CallbackPack, and the job also keeps lock-guarded
 * input and output maps for passing data in and out.
 */
package com.aldalix.base

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * Subclass must be the concrete subclass itself, as in class Download : Job<Download>, so that the
 * fluent methods can return the concrete type through self.
 */
abstract class Job<Subclass> {
    companion object {
        /**
         * Message.what codes that ListenerHandler dispatches on; a message with any other what
         * value is ignored.
         */
        const val MSG_WHAT_RESOLVE = 1;
        const val MSG_WHAT_REJECT = 2;
        const val MSG_WHAT_FATAL = 3;
        const val MSG_WHAT_PROCESSING = 4;

        /**
         * Bundle keys shared by the senders (reject, fatal, processing) and the matching handleX
         * readers; both sides must use the same key.
         */
        const val MSG_DATA_KEY_CODE = "code"
        const val MSG_DATA_KEY_MSG = "msg"
        const val MSG_DATA_KEY_ERR = "err"
        const val MSG_DATA_KEY_CURRENT = "current"
        const val MSG_DATA_KEY_TOTAL = "total"
    }

    /**
     * Unchecked cast of this to Subclass; it only holds when the generic argument is the subclass
     * itself, and a wrong argument fails at the caller's use site.
     */
    @Suppress("UNCHECKED_CAST")
    val self: Subclass get() = (this as Subclass)
    /**
     * Receives outcomes on the thread whose Looper was current when the listener was constructed,
     * because its handler is created in the initializer.
     */
    abstract class Listener<Subclass> {
        // Set by setListener or addListener; handleMessage dereferences it with !!, so a listener
        // must be registered through one of them before any message reaches it.
        var job: Subclass? = null
        open fun onJobResolved() { }
        // Each job-aware overload forwards by default to a simpler overload, so a subclass may
        // override either form; overriding the job-aware one bypasses the simpler one.
        open fun onJobResolved(job: Subclass, state: JobState.Resolved){
            this.onJobResolved()
        }
        open fun onJobRejected(code: Int, msg: String) { }
        open fun onJobRejected(job: Subclass, state: JobState.Rejected){
            this.onJobRejected(state.code, state.msg)
        }
        open fun onJobFatal(code: Int, err: Exception) { }
        open fun onJobFatal(job: Subclass, state: JobState.Fatal) {
            this.onJobFatal(state.code, state.err)
        }
        open fun onJobProcessing(job: Subclass, state: JobState.Processing){ }

        // Created during construction with Looper.myLooper()!!, so constructing a listener on a
        // thread without a Looper throws.
        val handler = ListenerHandler<Subclass>(this)
    }

    /**
     * Guarded by synchronizing on the list itself in every add, remove and broadcast.
     */
    private val _listeners:MutableList<Listener<Subclass>> = mutableListOf()
    /**
     * Each map is its own lock, so input and output access never block each other.
     */
    private val _inputs:MutableMap<String, Any?> = mutableMapOf()
    private val _outputs:MutableMap<String, Any?> = mutableMapOf()

    /**
     * Listener whose behaviour comes from optional lambdas; it unregisters itself once all four
     * lambdas are null.
     */
    private class CallbackPack<Subclass>(owner: Job<Subclass>):Listener<Subclass>(){
        // Weak so that a pack held only by a message in flight does not keep the job reachable; if
        // the job is gone, checkRemoveSelf does nothing.
        val owner = WeakReference(owner)
        var cbResolved:((job: Subclass, state: JobState.Resolved)->Unit)? = null
        var cbRejected:((job: Subclass, state: JobState.Rejected)->Unit)? = null
        var cbFatal:((job: Subclass, state: JobState.Fatal)->Unit)? = null
        var cbProcessing:((job: Subclass, state: JobState.Processing)->Unit)? = null
        // A true flag makes the matching lambda null after its first call.
        var onceResolved = false
        var onceRejected = false
        var onceFatal = false
        var onceProcessing = false
        // True only when every lambda is null, which happens only after once callbacks have fired
        // or when none was ever set.
        val noUse: Boolean get() {
            return cbResolved == null && cbRejected == null && cbFatal == null && cbProcessing == null;
        }
        fun checkRemoveSelf(){
            if (noUse){
                owner.get()?.removeListener(this)
            }
        }
        // Each override runs the lambda, clears it if it is a once lambda, then tries
        // self-removal. Removal runs on the handler thread after the broadcast has released the
        // lock, so it does not disturb the iteration in resolve and the other broadcasts.
        override fun onJobResolved(job: Subclass, state: JobState.Resolved) {
            cbResolved?.invoke(job, state)
            if (onceResolved) cbResolved = null
            checkRemoveSelf();
        }

        override fun onJobRejected(job: Subclass, state: JobState.Rejected) {
            cbRejected?.invoke(job, state)
            if (onceRejected) cbRejected = null
            checkRemoveSelf();
        }

        override fun onJobFatal(job: Subclass, state: JobState.Fatal) {
            cbFatal?.invoke(job, state)
            if (onceFatal) cbFatal = null
            checkRemoveSelf();
        }

        override fun onJobProcessing(job: Subclass, state: JobState.Processing) {
            cbProcessing?.invoke(job, state)
            if (onceProcessing) cbProcessing = null
            checkRemoveSelf();
        }
    }

    /**
     * Fluent builder that fills one CallbackPack; nothing is registered until done is called.
     */
    class CallbackWrapper<Subclass>(owner: Job<Subclass>)  {
        private val owner = WeakReference(owner)
        private val pack = CallbackPack(owner)
        fun onResolved(cb: (job: Subclass, state: JobState.Resolved)->Unit): CallbackWrapper<Subclass> {
            pack.cbResolved = cb
            return this
        }
        fun onRejected(cb: (job: Subclass, state: JobState.Rejected)->Unit): CallbackWrapper<Subclass> {
            pack.cbRejected = cb
            return this
        }
        fun onFatal(cb: (job: Subclass, state: JobState.Fatal)->Unit): CallbackWrapper<Subclass> {
            pack.cbFatal = cb
            return this
        }
        fun onProcessing(cb: (job: Subclass, state: JobState.Processing)->Unit): CallbackWrapper<Subclass> {
            pack.cbProcessing = cb
            return this
        }
        /**
         * Registers the same lambda for rejected and fatal; its state parameter is the JobState
         * base type, so the lambda must check the subtype itself.
         */
        fun onFailed(cb: (job: Subclass, state: JobState)->Unit): CallbackWrapper<Subclass> {
            pack.cbFatal = cb
            pack.cbRejected = cb
            return this
        }
        /**
         * Covers every terminal outcome (resolved, rejected, fatal) but not processing.
         */
        fun onFinish(cb: (job: Subclass, state: JobState)->Unit): CallbackWrapper<Subclass> {
            pack.cbResolved = cb
            pack.cbFatal = cb
            pack.cbRejected = cb
            return this
        }

        fun onceResolved(cb: (job: Subclass, state: JobState.Resolved)->Unit): CallbackWrapper<Subclass> {
            pack.onceResolved = true
            pack.cbResolved = cb
            return this
        }
        fun onceRejected(cb: (job: Subclass, state: JobState.Rejected)->Unit): CallbackWrapper<Subclass> {
            pack.onceRejected = true
            pack.cbRejected = cb
            return this
        }
        fun onceFatal(cb: (job: Subclass, state: JobState.Fatal)->Unit): CallbackWrapper<Subclass> {
            pack.onceFatal = true
            pack.cbFatal = cb
            return this
        }
        fun onceProcessing(cb: (job: Subclass, state: JobState.Processing)->Unit): CallbackWrapper<Subclass> {
            pack.onceProcessing = true
            pack.cbProcessing = cb
            return this
        }
        fun onceFailed(cb: (job: Subclass, state: JobState)->Unit): CallbackWrapper<Subclass> {
            pack.onceFatal = true
            pack.onceRejected = true
            pack.cbFatal = cb
            pack.cbRejected = cb
            return this
        }
        /**
         * Each of the three lambdas is cleared only by its own outcome. After a resolve,
         * cbResolved becomes null, but cbRejected and cbFatal stay set, so noUse is false and the
         * pack stays registered.
         */
        fun onceFinish(cb: (job: Subclass, state: JobState)->Unit): CallbackWrapper<Subclass> {
            pack.onceResolved = true
            pack.onceFatal = true
            pack.onceRejected = true
            pack.cbResolved = cb
            pack.cbFatal = cb
            pack.cbRejected = cb
            return this
        }
        /**
         * Registers the pack and returns the job; the job must still be reachable, otherwise the
         * !! throws.
         */
        fun done():Subclass{
            owner.get()?.addListener(pack)
            return owner.get()!!.self
        }
    }

    /**
     * Bound to the constructing thread's Looper; it turns each Message back into a JobState and
     * calls into its owning listener.
     */
    class ListenerHandler<Subclass>(owner: Listener<Subclass>):Handler(Looper.myLooper()!!) {
        val owner = owner

        private fun handleResolve(job: Subclass){
            owner.onJobResolved(job, JobState.RESOLVED);
        }
        private fun handleReject(job: Subclass, msg: Message){
            // A missing message string becomes "" rather than null.
            val state = JobState.Rejected(
                    msg.data.getInt(MSG_DATA_KEY_CODE),
                    msg.data.getString(MSG_DATA_KEY_MSG, "")
            )

            owner.onJobRejected(job, state);
        }

        private fun handleFatal(job: Subclass, msg: Message){
            // If the stored value is absent or is not an Exception, a new empty Exception is
            // substituted, so onJobFatal always gets a non-null error.
            val state = JobState.Fatal(
                    msg.data.getInt(MSG_DATA_KEY_CODE),
                    msg.data.getSerializable(MSG_DATA_KEY_ERR) as? Exception ?: Exception()
            )

            owner.onJobFatal(job, state);
        }

        private fun handleProcessing(job: Subclass, msg: Message){
            val state = JobState.Processing(
                    msg.data.getLong(MSG_DATA_KEY_CURRENT),
                    msg.data.getLong(MSG_DATA_KEY_TOTAL)
            )
            owner.onJobProcessing(job, state)
        }

        /**
         * Dispatches on msg.what; the job comes from owner.job, not from the message.
         */
        override fun handleMessage(msg: Message) {
            val job = owner.job!!;
            if (msg.what == MSG_WHAT_RESOLVE){
                handleResolve(job)
            }else if(msg.what == MSG_WHAT_REJECT){
                handleReject(job, msg);
            }else if(msg.what == MSG_WHAT_FATAL){
                handleFatal(job, msg);
            }else if(msg.what == MSG_WHAT_PROCESSING){
                handleProcessing(job, msg);
            }

        }
    }

    /**
     * Starts a builder whose pack is added only when done is called.
     */
    fun listen(): CallbackWrapper<Subclass> {
        return CallbackWrapper(this);
    }

    fun clearListeners(): Subclass{
        synchronized(_listeners){
            _listeners.clear();
        }
        return self;
    }

    /**
     * Replaces every current listener, including registered CallbackPacks, with this one.
     */
    fun setListener(listener: Listener<Subclass>): Subclass {
        synchronized(_listeners){
            listener.job = self;
            _listeners.clear();
            _listeners.add(listener);
        }
        return self;
    }

    fun addListener(listener: Listener<Subclass>): Subclass {
        synchronized(_listeners){
            listener.job = self;
            // Drops any equal entry first, so one listener appears at most once; re-adding it
            // moves it to the end and it is not notified twice.
            _listeners.removeAll { it == listener } ;
            _listeners.add(listener);
        }
        return self;
    }

    /**
     * One-line forms of listen().x(cb).done(); each call adds a separate pack, so two calls
     * register two independent listeners.
     */
    fun onResolved(cb: (job: Subclass, state: JobState.Resolved)->Unit): Subclass{
        return listen().onResolved(cb).done()
    }
    fun onRejected(cb: (job: Subclass, state: JobState.Rejected)->Unit): Subclass{
        return listen().onRejected(cb).done()
    }
    fun onFatal(cb: (job: Subclass, state: JobState.Fatal)->Unit): Subclass{
        return listen().onFatal(cb).done()
    }
    fun onProcessing(cb: (job: Subclass, state: JobState.Processing)->Unit): Subclass{
        return listen().onProcessing(cb).done()
    }
    fun onFailed(cb: (job: Subclass, state: JobState)->Unit): Subclass{
        return listen().onFailed(cb).done()
    }
    fun onFinish(cb: (job: Subclass, state: JobState)->Unit): Subclass{
        return listen().onFinish(cb).done()
    }

    fun onceResolved(cb: (job: Subclass, state: JobState.Resolved)->Unit): Subclass{
        return listen().onceResolved(cb).done()
    }
    fun onceRejected(cb: (job: Subclass, state: JobState.Rejected)->Unit): Subclass{
        return listen().onceRejected(cb).done()
    }
    fun onceFatal(cb: (job: Subclass, state: JobState.Fatal)->Unit): Subclass{
        return listen().onceFatal(cb).done()
    }
    fun onceProcessing(cb: (job: Subclass, state: JobState.Processing)->Unit): Subclass{
        return listen().onceProcessing(cb).done()
    }
    fun onceFailed(cb: (job: Subclass, state: JobState)->Unit): Subclass{
        return listen().onceFailed(cb).done()
    }
    fun onceFinish(cb: (job: Subclass, state: JobState)->Unit): Subclass{
        return listen().onceFinish(cb).done()
    }

    /**
     * Removing a listener stops future broadcasts only; messages already posted to its handler are
     * still delivered.
     */
    fun removeListener(listener: Listener<Subclass>): Subclass {
        synchronized(_listeners){
            _listeners.remove(listener);
        }
        return self;
    }

    /**
     * Returns a snapshot copy taken under the lock, so later changes to the job do not show
     * through it.
     */
    val inputs:Map<String, Any?> get() {
        synchronized(_inputs){
            return _inputs.toMap()
        }

    }
    fun setInputs(inputs_: Map<String, Any?>) {
        synchronized(_inputs){
            // clearInputs locks the same monitor again; JVM monitors are reentrant, so the clear
            // and the refill happen under one hold and readers never see a half-filled map.
            clearInputs();
            inputs_.forEach { (k, v) -> _inputs[k] = v }
        }
    }

    fun hasInput(key: String):Boolean{
        synchronized(_inputs){
            return _inputs.containsKey(key);
        }

    }

    fun clearInputs(){
        synchronized(_inputs){
            _inputs.clear();
        }

    }
    fun removeInput(key: String): Any?{
        synchronized(_inputs){
            return _inputs.remove(key);
        }
    }
    /**
     * The cast to T is unchecked; a missing key yields null, and a wrong T only fails where the
     * caller uses the value.
     */
    fun <T> getInput(key: String): T{
        synchronized(_inputs){
            return _inputs[key] as T;
        }

    }

    /**
     * A stored null and a missing key both return defaultValue; e.g. after setInput("n", null),
     * getInputOr("n", 5) returns 5.
     */
    fun <T> getInputOr(key: String, defaultValue: T): T{
        synchronized(_inputs){
            val v = _inputs[key];
            if (null == v) return defaultValue;
            return v as T;
        }
    }
    /**
     * Stores defaultValue when the key is absent or mapped to null, so a second call returns the
     * stored value.
     */
    fun <T> getOrSetInput(key: String, defaultValue: T): T{
        synchronized(_inputs){
            val v = _inputs[key];
            if (null == v){
                _inputs[key] = defaultValue
                return defaultValue;
            }
            return v as T;
        }
    }
    fun setInput(key: String, value: Any?){
        synchronized(_inputs){
            _inputs[key] = value;
        }
    }
    /**
     * Unlike setInputs, this merges: existing keys not in inputs_ are kept, and keys in both are
     * overwritten.
     */
    fun addInputs(inputs_: Map<String, Any?>){
        synchronized(_inputs){
            inputs_.forEach { (k, v) -> _inputs[k] = v; }
        }

    }

    fun hasOutput(key: String):Boolean{
        synchronized(_outputs){
            return _outputs.containsKey(key);
        }

    }
    /**
     * Snapshot copy of the outputs, like inputs.
     */
    val outputs:Map<String, Any?> get() {
        synchronized(_outputs){
            return _outputs.toMap();
        }
    }
    fun setOutputs(outputs_: Map<String, Any?>) {
        synchronized(_outputs){
            clearOutputs();
            outputs_.forEach { (k, v) -> _outputs[k] = v }
        }
    }

    fun clearOutputs(){
        synchronized(_outputs){
            _outputs.clear();
        }

    }
    fun removeOutput(key: String): Any?{
        synchronized(_outputs){
            return _outputs.remove(key);
        }
    }
    fun <T> getOutput(key: String): T{
        synchronized(_outputs){
            return _outputs[key] as T;
        }
    }
    fun <T> getOutputOr(key: String, defaultValue: T): T{
        synchronized(_outputs){
            val v = _outputs[key];
            if (null == v) return defaultValue;
            return v as T;
        }
    }
    fun setOutput(key: String, value: Any?){
        synchronized(_outputs){
            _outputs[key] = value;
        }
    }
    fun addOutputs(outputs_: Map<String, Any?>){
        synchronized(_outputs){
            outputs_.forEach { (k, v) -> _outputs[k] = v; }
        }
    }


    /**
     * Implementations are expected to end by calling resolve, reject or fatal; the listeners learn
     * of the outcome only through those calls.
     */
    abstract fun start();
    /**
     * Fluent form that returns the concrete job after start returns.
     */
    fun startSelf(): Subclass{
        start()
        return self
    }

    abstract fun cancel();
    fun cancelSelf(): Subclass{
        cancel()
        return self
    }


    /**
     * Posts rather than calls, so callbacks run later on each listener's Looper thread; listeners
     * on different threads may run in any order.
     */
    fun resolve(){
        synchronized(_listeners){
            _listeners.forEach { it.handler.sendEmptyMessage(MSG_WHAT_RESOLVE) }
        }
    }

    fun reject(code: Int, msg: String){
        synchronized(_listeners){
            _listeners.forEach {
                // Each listener gets its own Message, because a Message can be sent only once;
                // data creates the Bundle on first access.
                val m = it.handler.obtainMessage()
                m.what = MSG_WHAT_REJECT;
                m.data.putInt(MSG_DATA_KEY_CODE, code)
                m.data.putString(MSG_DATA_KEY_MSG, msg)
                m.sendToTarget()
            }
        }

    }

    fun fatal(code: Int, error: Exception){
        synchronized(_listeners){
            _listeners.forEach{
                val m = it.handler.obtainMessage()
                m.what = MSG_WHAT_FATAL;
                m.data.putInt(MSG_DATA_KEY_CODE, code)
                // The exception travels through the Bundle as a Serializable, and the handler
                // casts it back.
                m.data.putSerializable(MSG_DATA_KEY_ERR, error)
                m.sendToTarget()
            }
        }

    }

    /**
     * Progress values are passed through unchanged, e.g. processing(50, 200) gives Processing(50,
     * 200), and the listener computes any ratio itself.
     */
    fun processing(current: Long, total: Long){
        synchronized(_listeners){
            _listeners.forEach{
                val m = it.handler.obtainMessage()
                m.what = MSG_WHAT_PROCESSING;
                m.data.putLong(MSG_DATA_KEY_CURRENT, current)
                m.data.putLong(MSG_DATA_KEY_TOTAL, total)
                m.sendToTarget()
            }
        }

    }

    /**
     * Same effect as clearListeners: removes every listener, including packs that still hold
     * lambdas.
     */
    fun removeAllListener(): Subclass {
        synchronized(_listeners){
            _listeners.clear();
        }
        return self;
    }
}
