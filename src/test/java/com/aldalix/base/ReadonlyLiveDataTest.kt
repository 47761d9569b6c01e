/*
 * Checks that NsbLiveData drops an observer's owner-bound registration once that owner is
 * destroyed, so the same observer can then be subscribed forever, removed, and see no later value.
 */
package com.aldalix.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadonlyLiveDataTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun observerOfADestroyedOwnerIsForgotten() {
        val data = NsbLiveData(0)
        val seen = mutableListOf<Int>()
        val observer = Observer<Int> { seen += it }
        val owner = Owner().apply { registry.currentState = Lifecycle.State.RESUMED }
        data.subscribe(owner, observer)
        owner.registry.currentState = Lifecycle.State.DESTROYED // LiveData removes its wrapper itself
        // LiveData refuses to add one observer both with and without an owner, so this call
        // succeeds only if the destroyed owner's registration is gone.
        data.subscribeForever(observer)
        data.removeObserver(observer)
        // An empty list shows that neither the owner-bound nor the forever subscription survived.
        data.set(1)
        assertEquals(listOf<Int>(), seen)
    }
}
