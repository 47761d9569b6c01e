/*
 * Runs a runtime permission request for a weakly held activity and reports the outcome to the
 * onStart, onOk and onDenied callback lists. A first start() with no results fires onOk at once
 * when every permission is already held, and otherwise asks the system for them. The caller then
 * passes the grantResults from onRequestPermissionsResult to start() again, which picks onOk or
 * onDenied. onStart callbacks run on both calls. SubClass is the type that this is cast to for
 * chained returns and callback arguments.
 */
package com.aldalix.component

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * 权限请求组件。
 *
 */
open class PermissionsComponent<SubClass> {

    constructor(activity_: Activity, requestCode_: Int, vararg permissions_: String) {
        _activity = WeakReference(activity_);
        this.requestCode = requestCode_;
        _permissions = permissions_.toList();
    }

    /**
     * Leaves the activity empty and requestCode at -1, so activity must be set before start() can
     * check, request or report a denial.
     */
    constructor(vararg permissions_: String) {
        _permissions = permissions_.toList();
    }

    var requestCode = -1;

    /**
     * The setter clears the held reference on null rather than wrapping null.
     */
    var activity: Activity?
        get() { return _activity.get(); }
        set(value) { if (value == null) _activity.clear() else _activity = WeakReference(value); };

    /**
     * Returns false as soon as one permission is not granted, or when the activity is gone. An
     * empty permission list with a live activity gives true.
     */
    fun hasPermission(): Boolean = _activity.get()?.let { activity ->
        _permissions.forEach { when (activity.checkCallingOrSelfPermission(it)) { PackageManager.PERMISSION_GRANTED -> { } else -> return false } }
        return true;
    } ?: false;

    fun removeOnStart(callback: (SubClass) -> Unit): SubClass {
        // Removes one entry equal to callback, so the same function object that was added must be
        // passed.
        _onStartCallbacks.remove(callback);

        return this as SubClass;
    }

    fun removeOnOk(callback: (SubClass) -> Unit): SubClass {
        _onOkCallbacks.remove(callback);

        return this as SubClass;
    }

    /**
     *
     * @param: 第一个参数是本实例；
     *         第二个参数指示`permissions`是否已经被拒绝过（之后点了“拒绝并不再询问”）。
     */
    fun removeOnDenied(callback: (SubClass, Boolean) -> Unit): SubClass {
        _onDeniedCallbacks.remove(callback);

        return this as SubClass;
    }

    fun addOnStart(callback: (SubClass) -> Unit): SubClass {
        _onStartCallbacks.add(callback);

        return this as SubClass;
    }

    fun addOnOk(callback: (SubClass) -> Unit): SubClass {
        _onOkCallbacks.add(callback);

        return this as SubClass;
    }

    fun addOnDenied(callback: (SubClass, Boolean) -> Unit): SubClass {
        _onDeniedCallbacks.add(callback);

        return this as SubClass;
    }

    /**
     * @param grantResults `null`表示直接请求权限而无进一步处理“onRequestPermissionsResult()”；
     *                     否则按`Activity.onRequestPermissionsResult()`的`grantResults`处理。
     */
    fun start(grantResults: IntArray? = null): SubClass {
        val self = this as SubClass;

        _onStartCallbacks.forEach { it.invoke(self); }
        when {
            // Null means a fresh start. A result array with no DENIED entry fires onOk, and any
            // other array goes to gotDenied.
            grantResults == null                -> checkOrStart();
            // An interrupted request answers with no results, which is not a grant.
            grantResults.isNotEmpty() && !grantResults.contains(PackageManager.PERMISSION_DENIED)
                                                -> _onOkCallbacks.forEach { it.invoke(self); };
            else                                -> gotDenied(grantResults);
        }

        return self;
    }

    /**
     * 该函数用于`有或无权限都可以的操作`，
     * 如果需要对权限进行处理，请使用`start()`系列方法。
     *
     */
    fun startWhatever(): SubClass {
        val self = this as SubClass;

        _onStartCallbacks.forEach { it.invoke(self); }
        // Fires onOk without checking or requesting anything, even when there is no activity.
        _onOkCallbacks.forEach { it.invoke(self); }

        return self;
    }

    private var _activity: WeakReference<Activity?> = WeakReference(null);
    private var _permissions = listOf<String>();

    private val _onStartCallbacks = mutableListOf<(SubClass) -> Unit>();
    private val _onOkCallbacks = mutableListOf<(SubClass) -> Unit>();
    private val _onDeniedCallbacks = mutableListOf<(SubClass, Boolean) -> Unit>();

    private fun gotDenied(grantResults: IntArray) {
        // Nothing is reported when the activity has been collected.
        _activity.get()?.let {
            val self = this as SubClass;
            val denied = when {
                                    // A result array of a different length, such as the empty one
                                    // from an interrupted request, counts as refused permanently
                                    // (true).
                                    _permissions.size != grantResults.size
                                            -> true;
                                    else    -> {
                                        var refusedPermanently = false;
                                        for (i in 0 until _permissions.size) {
                                            // A denied permission for which
                                            // shouldShowRequestPermissionRationale is false marks
                                            // a permanent refusal. For example, results [GRANTED,
                                            // DENIED] with no rationale for the second give true,
                                            // while denials that still allow a rationale give
                                            // false.
                                            when (grantResults[i]) {
                                                PackageManager.PERMISSION_GRANTED
                                                            -> { }
                                                else        -> if (!ActivityCompat.shouldShowRequestPermissionRationale(it, _permissions[i])) {
                                                                    refusedPermanently = true;
                                                                    break;
                                                                }
                                            }
                                        }
                                        refusedPermanently
                                    }
                                };
            _onDeniedCallbacks.forEach { it.invoke(self, denied); }
        }
    }

    private fun checkOrStart() {
        // Works on a copy, so the granted entries can be filtered out without touching
        // _permissions.
        val permissions = _permissions.toMutableList();
        _activity.get()?.let { activity ->
            permissions.removeAll { when (ContextCompat.checkSelfPermission(activity, it)) { PackageManager.PERMISSION_GRANTED -> true; else -> false; } };
            when {
                // Every permission is already granted, so onOk fires without a system dialog.
                permissions.isEmpty()   -> { val self = this as SubClass;
                                             _onOkCallbacks.forEach { it.invoke(self); } };
                // The full list is asked for, so the results line up with _permissions in gotDenied.
                else                    -> ActivityCompat.requestPermissions(activity, _permissions.toTypedArray(), requestCode);
            }
        }
    }
}
