/*
 * Keeps one NsbLiveData per key, created on first request with a default value. Every change from
 * any of them is mirrored into a single whoever stream as key-value pairs. The map is guarded by
 * locking on it, and the forwarding observer for each new entry is registered on the main thread.
 */
package com.aldalix.base

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.lang.ref.WeakReference

class LiveDataCollection<K, V>{

	constructor(defaultValue: V) {
		this._defaultValue = { defaultValue }
	}

	/**
	 * Lets the default depend on the key; the other constructor wraps a fixed value in a function
	 * that ignores the key.
	 */
	constructor(defaultValue: (K) -> V) {
		this._defaultValue = defaultValue
	}

	private val _defaultValue: (K) -> V
	private val _handler: Handler by lazy { Handler(Looper.getMainLooper()) }
	private val _whoever = NsbLiveData<Pair<K, V>>()
	private var _collection: MutableMap<K, NsbLiveData<V>> = mutableMapOf()

	val dataMap: Map<K, V> get() {
		return _collection.mapValues { it.value.value as V }
	}

	private class Ob<K, V>(
		whoeverData: NsbLiveData<Pair<K, V>>,
		val key: K
	): Observer<V> {
		/**
		 * Held weakly, so a forwarding observer does not by itself keep the pair stream reachable.
		 */
		val whoever: WeakReference<NsbLiveData<Pair<K, V>>> = WeakReference(whoeverData)
		override fun onChanged(value: V) {
			whoever.get()?.set(key to value)
		}
	}
	val whoever: ReadonlyLiveData<Pair<K, V>> get() {
		return _whoever.constant()
	}

	val all: Map<K, NsbLiveData<V>> get() {
		synchronized(_collection) {
			return _collection.toMap()
		}
	}
	fun value(key: K, def: V): V{
		return value(key) ?: def
	}
	fun value(key: K): V?{
		return constant(key).value
	}
	fun constant(key: K): ReadonlyLiveData<V> {
		return this.mutable(key).constant()
	}
	fun mutable(key: K): NsbLiveData<V> {
		synchronized(_collection) {
			// Lookup and creation happen under one lock, so two callers asking for the same new
			// key at once get the same instance.
			return _collection[key] ?: newData(key)
		}
	}
	fun findConstant(key: K): LiveData<V>?{
		return findMutable(key)
	}
	fun findMutable(key: K): NsbLiveData<V>? {
		synchronized(_collection){
			return _collection[key]
		}
	}
	fun clear(){
		synchronized(_collection) {
			_collection.clear()
		}
	}

	fun clear(finalValue: V){
		synchronized(_collection){
			// Each existing entry is sent finalValue before the map is emptied. Later requests for
			// the same key build fresh entries from the default.
			_collection.forEach {it.value.post(finalValue)}
			_collection.clear()
		}
	}

	fun mutableForEach(func: (Map.Entry<K, NsbLiveData<V>>) -> Unit){
		synchronized(_collection){
			_collection.forEach(func)
		}
	}
	fun constantForEach(func: (Map.Entry<K, LiveData<V>>) -> Unit){
		synchronized(_collection){
			_collection.forEach(func)
		}
	}

	private fun newData(key: K): NsbLiveData<V> {
		val newData = NsbLiveData<V>(_defaultValue.invoke(key))
		_collection[key] = newData
		// observeForever must be called on the main thread
		_handler.post {
			newData.observeForever(
				Ob<K, V>(_whoever, key)
			)
		}
		return newData
	}
}
