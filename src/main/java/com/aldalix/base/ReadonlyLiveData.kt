/*
 * Lets an observer hear only later changes, not the value it gets when it starts observing.
 * subscribe and subscribeForever wrap each observer in a Subscriber that drops its own first
 * delivery. The wrappers are kept in a list so that removeObserver can find the wrapper registered
 * with LiveData.
 */
package com.aldalix.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.aldalix.classextend.takeOnce

/**
 * liveData 扩展
 * 1 observe 第一次时不回调，这样就可以放心上次生命周期的事件，在观察时正在END之后被触发了
 */
open class ReadonlyLiveData<T> : LiveData<T> {

    constructor() : super()
    constructor(value: T) : super(value)

    private class Subscriber<T>(val inner: Observer<in T>) : Observer<T> {
        private var first = true

        override fun onChanged(t: T) {
            //第一次不用触发，只有修改后的才触发
            if (first) {
                first = false
            } else {
                inner.onChanged(t)
            }
        }
    }

    private val subscribers: MutableList<Subscriber<T>> by lazy { mutableListOf<Subscriber<T>>() }

    /**
     * 订阅推送
     *
     * @param owner LifecycleOwner
     * @param observer Observer<in T>
     */
    fun subscribe(owner: LifecycleOwner, observer: Observer<in T>) {
        val subscriber = Subscriber(observer)
        subscribers.add(subscriber)
        super.observe(owner, subscriber)
    }

    /**
     * 永久订阅推送
     *
     * @param observer Observer<in T>
     */
    fun subscribeForever(observer: Observer<in T>) {
        val subscriber = Subscriber(observer)
        subscribers.add(subscriber)
        super.observeForever(subscriber)
    }

    override fun removeObserver(observer: Observer<in T>) {
        //先找到包装类；LiveData 自己移除时（如 owner 销毁）传入的就是包装类
        val subscriber = subscribers.takeOnce { it.inner == observer || it == observer }
        if (subscriber != null) {
            super.removeObserver(subscriber)
        } else {
            super.removeObserver(observer)
        }
    }
}
