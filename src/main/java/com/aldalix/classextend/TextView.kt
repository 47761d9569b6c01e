/*
 * Extension helpers for an Android TextView that register text-change callbacks, read and write
 * its text as a String, and edit its InputFilter array. Each watcher helper adds a new TextWatcher
 * that passes only one of its three events to the callback, and returns the view so calls can be
 * chained. The filter helpers copy the current filters, edit the copy, assign it back, and then
 * set the current text again so it passes through the new filters.
 */
package com.aldalix.classextend

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.TextView

/**
 * Each call adds another watcher, so calling it twice runs both callbacks on every change.
 */
fun TextView.afterChanged(cb: (String) -> Unit): TextView {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Kotlin's nullable toString turns a null editable into the string "null" before cb
            // sees it.
            cb(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    })
    return this
}

fun TextView.beforeChanged(cb: (CharSequence, Int, Int, Int) -> Unit): TextView {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = cb(s, start, count, after)
        override fun afterTextChanged(editable: Editable?) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
    return this
}

fun TextView.onChanged(cb: (CharSequence, Int, Int, Int) -> Unit): TextView {
    addTextChangedListener(object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = cb(s, start, before, count)

        override fun afterTextChanged(editable: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }
    })
    return this
}

var TextView.value: String
    get() = text.toString()
    set(v) {
        text = v
    }

var TextView.maxLength: Int
    get() {
        // Gives the max of the first LengthFilter, or 0 when none exists; for filters
        // [LengthFilter(10)] it returns 10.
        return filters.firstOrNull { it is InputFilter.LengthFilter }?.let {
            (it as InputFilter.LengthFilter).max
        } ?: 0
    }
    set(v) {

        // Every LengthFilter is removed, and a new one is added only when v is above 0, so setting
        // 0 or a negative value clears the limit.
        filters.toMutableList().apply {

            //remove first
            this.removeAll { x ->
                x is InputFilter.LengthFilter
            }

            if (v > 0){
                this.add(InputFilter.LengthFilter(v))
            }

        }.toTypedArray().let {
            filters = it
            // Setting the text again runs it through the new filters, so with max 5 the text
            // "abcdefg" becomes "abcde".
            this.value = this.value
        }

    }

fun TextView.removeInputFilter(filter:InputFilter):TextView{
    filters.toMutableList().apply {

        this.removeAll { x ->
            x == filter
        }

    }.toTypedArray().let {
        filters = it
        this.value = this.value
    }
    return this
}

fun TextView.addInputFilter(filter:InputFilter):TextView{
    filters.toMutableList().apply {

        //remove first
        this.removeAll { x ->
            x == filter
        }

        // Removing any equal filter first keeps a single copy of it, placed last.
        this.add(filter)

    }.toTypedArray().let {
        filters = it
        this.value = this.value
    }
    return this
}

fun TextView.addInputFilters(moreFilter:List<InputFilter>):TextView{
    // An empty list leaves the filters and the text as they are.
    if (moreFilter.isEmpty()){
        return this
    }
    filters.toMutableList().apply {

        //remove first
        this.removeAll { moreFilter.contains(it) }

        this.addAll(moreFilter)

    }.toTypedArray().let {
        filters = it
        this.value = this.value
    }
    return this
}
