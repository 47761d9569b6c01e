/*
 * Gson extension functions that read and write JSON values by key or index. Each Gson call is
 * wrapped in a try/catch, so a null receiver (hit by !!), a missing member, a wrong type or a bad
 * index ends in the caller's default, in null, or in a dropped write. The short getters with
 * default parameters pass through to the typed get overloads. The JsonElement variants first cast
 * the receiver to JsonObject or JsonArray. Caught failures pass through failToGet, failToSet or
 * failToCast to printException, whose body is empty, so nothing is reported.
 */
package com.aldalix.classextend

import android.graphics.Paint
import android.graphics.RectF
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.aldalix.base.IdName

@Suppress("unused")
private val TAG = "Json"

/* SET */

fun JsonObject?.set(key: String, value: String) {
    // A null receiver throws at !! and the write is skipped. addProperty on a key that is already
    // present replaces the old value. The other set overloads on JsonObject? below follow the same
    // pattern.
    try { this!!.addProperty(key, value) } catch (e: Exception) { failToSet(this, "String", e, key, value) }
}
fun JsonObject?.set(key: String, value: Boolean) {
    try { this!!.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Boolean", e, key, value) }
}
fun JsonObject?.set(key: String, value: Int) {
    try { this!!.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Int", e, key, value) }
}
fun JsonObject?.set(key: String, value: Float) {
    try { this!!.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Float", e, key, value) }
}
fun JsonObject?.set(key: String, value: Double) {
    try { this!!.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Double", e, key, value) }
}
fun JsonObject?.set(key: String, value: JsonArray) {
    try { this!!.add(key, value) } catch (e: Exception) { failToSet(this, "Array", e, key, value) }
}
fun JsonObject?.set(key: String, value: JsonObject) {
    try { this!!.add(key, value) } catch (e: Exception) { failToSet(this, "Object", e, key, value) }
}

/* GET */

fun JsonObject?.get(key: String, default: String): String = try { this!!.get(key).asString } catch (e: Exception) { default.also { failToGet(this, "String", e, key, default) } }
/**
 * These readers work like the String one above them. A missing key makes get return null, so the
 * as-call throws and the default comes back. A JsonNull or a value of the wrong kind also throws.
 * Gson converts string primitives: {"n":"12"} read as Int gives 12, "abc" gives the default, 3.7
 * read as Int truncates to 3, and asBoolean on "yes" returns false without throwing.
 */
fun JsonObject?.get(key: String, default: Boolean): Boolean = try { this!!.get(key).asBoolean } catch (e: Exception) { default.also { failToGet(this, "Boolean", e, key, default) } }
fun JsonObject?.get(key: String, default: Int): Int = try { this!!.get(key).asInt } catch (e: Exception) { default.also { failToGet(this, "Int", e, key, default) } }
fun JsonObject?.get(key: String, default: Long): Long = try { this!!.get(key).asLong } catch (e: Exception) { default.also { failToGet(this, "Long", e, key, default) } }
fun JsonObject?.get(key: String, default: Float): Float = try { this!!.get(key).asFloat } catch (e: Exception) { default.also { failToGet(this, "Float", e, key, default) } }
fun JsonObject?.get(key: String, default: Double): Double = try { this!!.get(key).asDouble } catch (e: Exception) { default.also { failToGet(this, "Double", e, key, default) } }
/**
 * asJsonArray and asJsonObject throw IllegalStateException on any other element kind. The exact
 * default instance passed in is then returned, so with the getArray/getObject defaults the caller
 * gets a fresh container that is not attached to this receiver.
 */
fun JsonObject?.get(key: String, default: JsonArray): JsonArray = try { this!!.get(key).asJsonArray } catch (e: Exception) { default.also { failToGet(this, "Array", e, key, default) } }
fun JsonObject?.get(key: String, default: JsonObject): JsonObject = try { this!!.get(key).asJsonObject } catch (e: Exception) { default.also { failToGet(this, "Object", e, key, default) } }

/**
 * Writes two sibling keys, so key "user" yields "userId" and "userName". The second write happens
 * even if the first was dropped.
 */
fun JsonObject?.setIdName(key: String, id: String = "", name: String = "") = set(key + "Id", id).also { set(key + "Name", name) }
fun JsonObject?.setIdName(key: String, idName: IdName) = setIdName(key, idName.id, idName.name)

/**
 * The two halves are read independently, so one can fall back to its default while the other comes
 * from the JSON.
 */
fun JsonObject?.getIdName(key: String, defaultId: String = "", defaultName: String = "") = IdName(get(key + "Id", defaultId), get(key + "Name", defaultName))
fun JsonObject?.getIdName(key: String, default: IdName = IdName()) = getIdName(key, default.id, default.name)

/**
 * Named wrappers that supply zero or empty defaults and let overload resolution pick the typed get
 * above.
 */
fun JsonObject?.getString(key: String, default: String = "") = get(key, default)
fun JsonObject?.getBoolean(key: String, default: Boolean = false) = get(key, default)
fun JsonObject?.getInt(key: String, default: Int = 0) = get(key, default)
fun JsonObject?.getLong(key: String, default: Long = 0L) = get(key, default)
fun JsonObject?.getFloat(key: String, default: Float = 0F) = get(key, default)
fun JsonObject?.getDouble(key: String, default: Double = 0.0) = get(key, default)
fun JsonObject?.getArray(key: String, default: JsonArray = JsonArray()) = get(key, default)
fun JsonObject?.getObject(key: String, default: JsonObject = JsonObject()) = get(key, default)

/**
 * Returns null instead of a default when the key is missing or the value is not the expected
 * container. The inferred return type is nullable.
 */
fun JsonObject?.getArrayOrNull(key: String) = try { this!!.get(key).asJsonArray } catch (e: Exception) { null.also { failToGet(this, "Object", e, key) } }
fun JsonObject?.getObjectOrNull(key: String) = try { this!!.get(key).asJsonObject } catch (e: Exception) { null.also { failToGet(this, "Object", e, key) } }

/* GET BY IDX */

fun JsonArray?.get(idx: Int, default: String): String = try { this!!.get(idx).asString } catch (e: Exception) { default.also { failToGet(this, "String", e, idx, default) } }
/**
 * Index readers behave like the key readers. An index outside 0 until size(), negative included,
 * makes Gson's get throw, and the default is returned.
 */
fun JsonArray?.get(idx: Int, default: Boolean): Boolean = try { this!!.get(idx).asBoolean } catch (e: Exception) { default.also { failToGet(this, "Boolean", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: Int): Int = try { this!!.get(idx).asInt } catch (e: Exception) { default.also { failToGet(this, "Int", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: Long): Long = try { this!!.get(idx).asLong } catch (e: Exception) { default.also { failToGet(this, "Long", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: Float): Float = try { this!!.get(idx).asFloat } catch (e: Exception) { default.also { failToGet(this, "Float", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: Double): Double = try { this!!.get(idx).asDouble } catch (e: Exception) { default.also { failToGet(this, "Double", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: JsonArray): JsonArray = try { this!!.get(idx).asJsonArray } catch (e: Exception) { default.also { failToGet(this, "Array", e, idx, default) } }
fun JsonArray?.get(idx: Int, default: JsonObject): JsonObject = try { this!!.get(idx).asJsonObject } catch (e: Exception) { default.also { failToGet(this, "Object", e, idx, default) } }

/**
 * Defaulting wrappers for index reads, resolved by the Int parameter rather than a String key.
 */
fun JsonArray?.getString(idx: Int, default: String = "") = get(idx, default)
fun JsonArray?.getBoolean(idx: Int, default: Boolean = false) = get(idx, default)
fun JsonArray?.getInt(idx: Int, default: Int = 0) = get(idx, default)
fun JsonArray?.getLong(idx: Int, default: Long = 0L) = get(idx,default)
fun JsonArray?.getFloat(idx: Int, default: Float = 0F) = get(idx, default)
fun JsonArray?.getDouble(idx: Int, default: Double = 0.0) = get(idx, default)
fun JsonArray?.getArray(idx: Int, default: JsonArray = JsonArray()) = get(idx, default)
fun JsonArray?.getObject(idx: Int, default: JsonObject = JsonObject()) = get(idx, default)

/* IS NULL */

fun JsonElement?.isNull() = this?.isJsonNull ?: true
/**
 * isNull treats both a Kotlin null and a Gson JsonNull as null, so isNotNull is true only for a
 * real element.
 */
fun JsonElement?.isNotNull() = !isNull()

/* TO JSON TYPE */

fun JsonElement?.toArray() = try { this!!.asJsonArray } catch (e: Exception) { JsonArray().also { printException(e, "can not turn $this to JsonArray!") } }
/**
 * On failure this returns a new empty JsonObject, the same way toArray returns a new empty
 * JsonArray. Writes made to that fallback are not seen by anything that holds the original
 * element.
 */
fun JsonElement?.toObject() = try { this!!.asJsonObject } catch (e: Exception) { JsonObject().also {printException(e, "can not turn $this to JsonObject!") } }

/* SET FOR JSON TYPE */

fun JsonElement?.addString(key: String, value: String) = set(key, value)
/**
 * Each addX calls the JsonElement?.set overload below, because the receiver's static type is
 * JsonElement?.
 */
fun JsonElement?.addBoolean(key: String, value: Boolean) = set(key, value)
fun JsonElement?.addInt(key: String, value: Int) = set(key, value)
fun JsonElement?.addFloat(key: String, value: Float) = set(key, value)
fun JsonElement?.addDouble(key: String, value: Double) = set(key, value)
fun JsonElement?.addArray(key: String, value: JsonArray) = set(key, value)
fun JsonElement?.addObject(key: String, value: JsonObject) = set(key, value)

/**
 * asJsonObject returns the receiver itself cast to JsonObject, so the write lands in the original
 * element. A receiver that is an array, a primitive or JsonNull throws IllegalStateException, and
 * the write is dropped.
 */
fun JsonElement?.set(key: String, value: String) = try { this!!.asJsonObject.addProperty(key, value) } catch (e: Exception) { failToSet(this, "String", e, key, value) }
fun JsonElement?.set(key: String, value: Boolean) = try { this!!.asJsonObject.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Boolean", e, key, value) }
fun JsonElement?.set(key: String, value: Int) = try { this!!.asJsonObject.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Int", e, key, value) }
fun JsonElement?.set(key: String, value: Float) = try { this!!.asJsonObject.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Float", e, key, value) }
fun JsonElement?.set(key: String, value: Double) = try { this!!.asJsonObject.addProperty(key, value) } catch (e: Exception) { failToSet(this, "Double", e, key, value) }
fun JsonElement?.set(key: String, value: JsonArray) = try { this!!.asJsonObject.add(key, value) } catch (e: Exception) { failToSet(this, "Array", e, key, value) }
fun JsonElement?.set(key: String, value: JsonObject) = try { this!!.asJsonObject.add(key, value) } catch (e: Exception) { failToSet(this, "Object", e, key, value) }

/* GET FOR JSON TYPE */

fun JsonElement?.getString(key: String, default: String = "") = get(key, default)
/**
 * These pass through to the JsonElement?.get(key, default) overloads that follow.
 */
fun JsonElement?.getBoolean(key: String, default: Boolean = false) = get(key, default)
fun JsonElement?.getInt(key: String, default: Int = 0) = get(key, default)
fun JsonElement?.getLong(key: String, default: Long = 0L) = get(key, default)
fun JsonElement?.getFloat(key: String, default: Float = 0F) = get(key, default)
fun JsonElement?.getDouble(key: String, default: Double = 0.0) = get(key, default)
fun JsonElement?.getArray(key: String, default: JsonArray = JsonArray()) = get(key, default)
fun JsonElement?.getObject(key: String, default: JsonObject = JsonObject()) = get(key, default)

/**
 * The String case goes through JsonObject?.getString, so a missing key is already caught inside
 * that call. This outer catch mainly handles a receiver that is null or not an object.
 */
fun JsonElement?.get(key: String, default: String): String = try { this!!.asJsonObject.getString(key, default) } catch (e: Exception) { default.also { failToGet(this, "String", e, key, default) } }
fun JsonElement?.get(key: String, default: Boolean): Boolean = try { this!!.asJsonObject.get(key).asBoolean } catch (e: Exception) { default.also { failToGet(this,"Boolean", e,key, default) } }
fun JsonElement?.get(key: String, default: Int): Int = try { this!!.asJsonObject.get(key).asInt } catch (e: Exception) { default.also { failToGet(this,"Int", e,key, default) } }
fun JsonElement?.get(key: String, default: Long): Long = try { this!!.asJsonObject.get(key).asLong } catch (e: Exception) { default.also { failToGet(this,"Long", e,key, default) } }
fun JsonElement?.get(key: String, default: Float): Float = try { this!!.asJsonObject.get(key).asFloat } catch (e: Exception) { default.also { failToGet(this,"Float", e,key, default) } }
fun JsonElement?.get(key: String, default: Double): Double = try { this!!.asJsonObject.get(key).asDouble } catch (e: Exception) { default.also { failToGet(this,"Double", e,key, default) } }
fun JsonElement?.get(key: String, default: JsonArray): JsonArray = try { this!!.asJsonObject.get(key).asJsonArray } catch (e: Exception) { default.also { failToGet(this,"Array", e,key, default) } }
fun JsonElement?.get(key: String, default: JsonObject): JsonObject = try { this!!.asJsonObject.get(key).asJsonObject } catch (e: Exception) { default.also { failToGet(this,"Object", e,key, default) } }

/* DEEP GET */

fun JsonElement?.deepGet(vararg keys: String): JsonElement? {
    // Walks nested objects, one key per level. Every key except the last must lead to an object.
    // For {"a":{"b":5}}, deepGet("a","b") returns 5, but deepGet("a","b","c") returns null because
    // 5 is not an object.
    if(this == null || !this.isJsonObject) return null
    var obj = this.asJsonObject
    for((idx, key) in keys.withIndex()) {
        val element = obj.get(key)
        // The last key's element is returned whatever its kind, so it can be a primitive, an
        // array, JsonNull, or null when the key is absent.
        if(idx == keys.count() - 1) return element
        if(element == null || !element.isJsonObject) return null
        obj = element.asJsonObject
    }
    // This is reached only when keys is empty, because the loop otherwise returns on its last
    // pass.
    return null
}

/**
 * The typed deep getters turn every failure into null without calling the fail helpers. A missing
 * path throws at !! and a kind mismatch throws in the as-call.
 */
fun JsonElement?.deepGetString(vararg keys: String) = try { deepGet(*keys)!!.asString } catch (e: Exception) { null }
fun JsonElement?.deepGetBoolean(vararg keys: String) = try { deepGet(*keys)!!.asBoolean } catch (e: Exception) { null }
fun JsonElement?.deepGetInt(vararg keys: String) = try { deepGet(*keys)!!.asInt } catch (e: Exception) { null }
fun JsonElement?.deepGetLong(vararg keys: String) = try { deepGet(*keys)!!.asLong } catch (e: Exception) { null }
fun JsonElement?.deepGetFloat(vararg keys: String) = try { deepGet(*keys)!!.asFloat } catch (e: Exception) { null }
fun JsonElement?.deepGetDouble(vararg keys: String) = try { deepGet(*keys)!!.asDouble } catch (e: Exception) { null }
fun JsonElement?.deepGetArray(vararg keys: String) = try { deepGet(*keys)!!.asJsonArray } catch (e: Exception) { null }
fun JsonElement?.deepGetObject(vararg keys: String) = try { deepGet(*keys)!!.asJsonObject } catch (e: Exception) { null }

/* GET BY IDX FOR JSON TYPE */

fun JsonElement?.getString(idx: Int, default: String = "") = try { this!!.asJsonArray.get(idx).asString } catch (e: Exception) { default.also { failToGet(this, "String", e, idx, default) } }
/**
 * Index reads on a JsonElement cast to JsonArray first. An Int argument selects these functions,
 * while a String selects the key-based ones.
 */
fun JsonElement?.getBoolean(idx: Int, default: Boolean = false) = try { this!!.asJsonArray.get(idx).asBoolean } catch (e: Exception) { default.also { failToGet(this, "Boolean", e, idx, default) } }
fun JsonElement?.getInt(idx: Int, default: Int = 0) = try { this!!.asJsonArray.get(idx).asInt } catch (e: Exception) { default.also { failToGet(this, "Int", e, idx, default) } }
fun JsonElement?.getFloat(idx: Int, default: Float = 0F) = try { this!!.asJsonArray.get(idx).asFloat } catch (e: Exception) { default.also { failToGet(this, "Float", e, idx, default) } }
fun JsonElement?.getDouble(idx: Int, default: Double = 0.0) = try { this!!.asJsonArray.get(idx).asDouble } catch (e: Exception) { default.also { failToGet(this, "Double", e, idx, default) } }
fun JsonElement?.getArray(idx: Int, default: JsonArray = JsonArray()) = try { this!!.asJsonArray.get(idx).asJsonArray } catch (e: Exception) { default.also { failToGet(this, "Array", e, idx, default) } }
fun JsonElement?.getObject(idx: Int, default: JsonObject = JsonObject()) = try { this!!.asJsonArray.get(idx).asJsonObject } catch (e: Exception) { default.also { failToGet(this, "Object", e, idx, default) } }

/* OTHER */

fun JsonElement?.string(default: String = "") = try { this!!.asString } catch (e: Exception) { default.also { failToCast(this, "String", e) } }

/**
 * Enum values are stored as their ordinal Int.
 */
fun JsonElement?.addPaintJoin(key: String, value: Paint.Join) = addInt(key, value.ordinal)
fun JsonElement?.addPaintCap(key: String, value: Paint.Cap) = addInt(key, value.ordinal)

/**
 * The stored Int falls back to the default's ordinal, so a missing key maps back to the default. A
 * stored number that matches no constant's ordinal, such as 9, also yields the default through
 * firstOrNull. getInt is evaluated again for each candidate constant.
 */
fun JsonElement?.getPaintJoin(key: String, default: Paint.Join = Paint.Join.ROUND) = Paint.Join.values().firstOrNull { it.ordinal == getInt(key, default.ordinal) } ?: default
fun JsonElement?.getPaintCap(key: String, default: Paint.Cap = Paint.Cap.ROUND) = Paint.Cap.values().firstOrNull { it.ordinal == getInt(key, default.ordinal) } ?: default

/**
 * Stores the rectangle as a nested object with four Float members. If the receiver is not a
 * JsonObject, addObject drops the whole entry.
 */
fun JsonElement?.addRectF(key: String, target: RectF) = addObject(key, JsonObject().also {
    it.addProperty("left", target.left)
    it.addProperty("top", target.top)
    it.addProperty("right", target.right)
    it.addProperty("bottom", target.bottom)
})
/**
 * getObject gives an empty object when the key is missing, so each edge falls back to the matching
 * edge of default on its own. Stored {"left":1,"top":2} with RectF() as default gives RectF(1, 2,
 * 0, 0). A new RectF is built every time.
 */
fun JsonElement?.getRectF(key: String, default: RectF = RectF()) = getObject(key).let { RectF(it.getFloat("left", default.left), it.getFloat("top", default.top), it.getFloat("right", default.right), it.getFloat("bottom", default.bottom)) }

// Parse and write failures are not reported.
private fun printException(e: Exception, msg: String = "") {
}
/**
 * Builds a message naming the target type, which printException then receives.
 */
private fun failToCast(who: Any?, f: String, e: Exception) { printException(e, "can not cast to $f!") }
/**
 * Chooses the message shape. A null receiver comes first. Otherwise an Int k is reported as an
 * index and any other k as a key. The default is added only when it is non-null, which is why the
 * OrNull callers take the second branch. Interpolating $who embeds the receiver's toString, and
 * for a Gson element that is its full JSON text.
 */
private fun failToGet(who: Any?, f: String, e: Exception, k: Any? = null, v: Any? = null) {
    if(who == null) printException(e, "can not get $f from $who!")
    else if(k != null && v != null) {
        if(k is Int) printException(e, "can not get $f from $who! idx = $k default = $v.")
        else printException(e, "can not get $f from $who! key = $k default = $v.")
    }
    else if(k != null) {
        if(k is Int) printException(e, "can not get $f from $who! idx = $k.")
        else printException(e, "can not get $f from $who! key = $k.")
    }
    else printException(e, "can not get $f from $who!")
}
/**
 * Same branching as failToGet, worded for writes, with the value that was being written in place
 * of the default.
 */
private fun failToSet(who: Any?, f: String, e: Exception, k: Any? = null, v: Any? = null) {
    if(who == null) printException(e, "can not add $f to $who!")
    else if(k != null && v != null) {
        if(k is Int) printException(e, "can not add $f to $who! idx = $k value = $v.")
        else printException(e, "can not add $f to $who! key = $k value = $v.")
    }
    else if(k != null) {
        if(k is Int) printException(e, "can not add $f to $who! idx = $k.")
        else printException(e, "can not add $f to $who! key = $k.")
    }
    else printException(e, "can not add $f to $who!")
}
