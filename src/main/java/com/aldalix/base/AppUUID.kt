/*
 * Keeps one identifier per installation in a private file, cached in uuid. exists checks the cache
 * before listing files; get reads the file on every call, or otherwise writes a new random UUID.
 */
package com.aldalix.base

import android.content.Context
import java.util.UUID

/**
 * Android 平台特有：
 * 与应用本身相关联的 UUID
 *
 * - 跟随应用被删除的时候删除
 * - 如果不想删除使用其他不与应用绑定的地址保存
 */
object AppUUID {
	private var uuid = ""

	fun exists(context: Context): Boolean {
		return if (uuid.isBlank()) {
			"app_uuid" in context.fileList()
		} else {
			true
		}
	}
	
	fun get(context: Context): String {
		with(context) {
			val name = "app_uuid"
			// 尝试读取文件获取 UUID
			if (name in fileList()) {
				try {
					openFileInput(name).also {
						uuid = String(it.readBytes())
						it.close()
					}
					return uuid
				} catch (e: Exception) {
					// A failed read falls through, so a fresh UUID replaces the stored one.
					e.printStackTrace()
				}
			}
			// 生成新的 UUID 并写入文件
			uuid = UUID.randomUUID().toString()
			try {
				openFileOutput(name, Context.MODE_PRIVATE).also {
					it.write(uuid.toByteArray())
					it.flush()
					it.close()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return uuid
		}
	}
}
