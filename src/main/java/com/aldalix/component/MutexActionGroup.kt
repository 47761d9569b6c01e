/*
 * Groups keyed actions and tracks one current key, plus whether that action is hidden
 * (_showNothing). show and toggle hide the current action before showing another one, and every
 * method returns the group for chaining.
 */
package com.aldalix.component

/**
 * 互斥行为组件。
 *
 */
class MutexActionGroup<K, V: MutexAction> {

    private var _current: K? = null;
    private var _showNothing = true;
    /**
     * Typed as a read-only Map but created as a LinkedHashMap, so add() can cast it to MutableMap
     * and hideAll() walks the actions in insertion order.
     */
    private var _mutexActions: Map<K, V> = LinkedHashMap<K, V>();

    val current: K? get() { return _current; }
    val currentAction: V? get() { return _mutexActions.get(current); }

    val actions: Map<K, V> get() { return _mutexActions; }

    /**
     * Hides the previous action without showing name, and records name as current and not hidden.
     */
    fun setCurrent(name: K, immediately: Boolean = false): MutexActionGroup<K, V> {
        _mutexActions.get(_current)?.hide(immediately);
        _current = name; _showNothing = false;

        return this;
    }

    fun show(name: K, immediately: Boolean = false): MutexActionGroup<K, V> {
        if (_current != name)
            _mutexActions.get(_current)?.hide(immediately);
        _mutexActions.get(name)?.show(immediately);
        _current = name; _showNothing = false;

        return this;
    }

    fun hide(name: K, immediately: Boolean = false): MutexActionGroup<K, V> {
        _mutexActions.get(name)?.hide(immediately);
        if (name == _current)
            _showNothing = true;

        return this;
    }

    /**
     * For example, with A current and shown, toggle(A) hides A and a second toggle(A) shows it
     * again; toggle(B) then hides A and shows B.
     */
    fun toggle(name: K, immediately: Boolean = false): MutexActionGroup<K, V> {
        when {
            _current == name -> {
                when {
                    _showNothing -> _mutexActions.get(name)?.show(immediately);
                    else         -> _mutexActions.get(name)?.hide(immediately);
                }
                _showNothing = !_showNothing;
            }
            else                         -> {
                when {
                    !_showNothing-> _mutexActions.get(_current)?.hide(immediately);
                }
                _mutexActions.get(name)?.show(immediately);
                _current = name; _showNothing = false;
            }
        }

        return this;
    }

    fun hideAll(immediately: Boolean = false): MutexActionGroup<K, V> {
        _mutexActions.forEach { it.value.hide(immediately) };
        _current = null; _showNothing = true;

        return this;
    }

    fun add(name: K, action: V): MutexActionGroup<K, V> {
        (_mutexActions as MutableMap<K, V>).put(name, action);

        return this;
    }
}
