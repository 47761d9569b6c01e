package com.aldalix.base

/**
 * 所有的关联用户数据
 * 无论是谁，至少要有 id 和 name
 */
data class IdName(
	val id: String = "",
	val name: String = "",
) {
	companion object {
		/**
		 * Shared empty value; any IdName() with default fields equals it.
		 */
		val Void = IdName()
	}
}
