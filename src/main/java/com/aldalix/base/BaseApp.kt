/*
 * Application base that publishes itself and the most recently created or resumed activity through
 * weak references, so global code can reach them without keeping them alive.
 */
package com.aldalix.base

import android.app.Activity
import android.app.Application
import com.aldalix.classextend.listenActivityLifecycle
import java.lang.ref.WeakReference

/*
* 请继承或实例化 BaseApp
* 以便在全局中暴露所需要的 Android 平台基础变量
* 继承：class App : BaseApp() {}
* 实例：在 AndroidManifest.xml 中 application 标签添加 android:name="com.aldalix.base.BaseApp"
* */
open class BaseApp : Application() {

	companion object {
		private var app : WeakReference<BaseApp> = WeakReference(null)
		
		/**
		 * Throws if read before onCreate has run, or after the app was collected.
		 */
		val instance get() = app.get()!!
	}

	val activity get() = _activity.get()
	private var _activity: WeakReference<Activity?> = WeakReference(null)
	
	override fun onCreate() {
		app = WeakReference(this)
		super.onCreate()
		listenActivityLifecycle()
			.onCreated { a, _ -> _activity = WeakReference(a) }
			.onResumed { a -> _activity = WeakReference(a) }
			.confirm()
	}
}
