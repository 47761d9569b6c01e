/*
 * Makes the LiveData writable by exposing setValue and postValue publicly; constant and mutable
 * return this same instance, typed as read-only or as writable.
 */
package com.aldalix.base

/**
 * liveData 扩展
 */
open class NsbLiveData<T> : ReadonlyLiveData<T> {

    constructor() : super()
    constructor(value: T) : super(value)

    /**
     * return [ReadonlyLiveData]
     */
    fun constant(): ReadonlyLiveData<T> {
        return this
    }

    fun set(value: T) {
        setValue(value)
    }

    fun post(value: T) {
        postValue(value)
    }

    /**
     * 重发。
     * 重发之前可调用指定函数
     */
    inline fun repost(noinline cb: ((T)->Unit)? = null) {
        value?.let {
            cb?.invoke(it)
        }
        post(value as T)
    }

    /**
     * Posts v only when it is not equal to the current value, and returns whether it posted: with
     * value 3, check(3) is false and check(4) posts 4 and returns true.
     */
    fun check(v: T): Boolean {
        val changed = v != value
        if (changed)
            post(v)
        return changed
    }

    public override fun postValue(value: T) {
        super.postValue(value)
    }

    public override fun setValue(value: T) {
        super.setValue(value)
    }

    /**
     * return [NsbLiveData]
     */
    fun mutable(): NsbLiveData<T> {
        return this
    }
}
