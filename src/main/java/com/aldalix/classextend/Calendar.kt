/*
 * Formats and parses dates with patterns given directly or as string resources, compares two
 * calendars by month or by day, and tests whether a calendar falls in the current week. Every
 * formatter uses Locale.ROOT, so the output does not depend on the device language.
 */
package com.aldalix.classextend

import android.content.res.Resources
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Calendar.fromFormat(format:String, dateString:String):Calendar {
    // SimpleDateFormat.parse throws ParseException on bad input, so this let only guards a null
    // result; the receiver itself is changed and returned for chaining.
    SimpleDateFormat(format, Locale.ROOT).parse(dateString)?.let {
        time = it
    }
    return this
}

fun Calendar.toFormat(format:String):String {
    return SimpleDateFormat(format, Locale.ROOT).format(time)
}

fun Date.toFormat(format:String):String {
    return SimpleDateFormat(format, Locale.ROOT).format(this)
}

fun Date.toFormat(resources: Resources, resId: Int):String {
    // If the resource lookup throws, the Date version returns an empty string, while the Calendar
    // version below formats with a fallback pattern.
    val format = try { resources.getString(resId) } catch (e:Exception) { e.printStackTrace(); return "" }
    return SimpleDateFormat(format, Locale.ROOT).format(this)
}

fun Calendar.toFormat(resources: Resources, resId: Int):String {
    val format = try { resources.getString(resId) } catch (e:Exception) { e.printStackTrace(); "yyyy_MM_dd" }
    return SimpleDateFormat(format, Locale.ROOT).format(time)
}

fun Calendar.monthCompare(other:Calendar) : Int {
    // Only signs matter, and the year decides first; December of one year against January of the
    // next gives -1 even though the month difference is 11.
    val year = get(Calendar.YEAR) - other.get(Calendar.YEAR)
    val month = get(Calendar.MONTH) - other.get(Calendar.MONTH)
    return if (year > 0) 1 else if (year < 0) -1 else if (month > 0) 1 else if (month < 0) -1 else 0
}

fun Calendar.dayCompare(other:Calendar): Int {
    val year = get(Calendar.YEAR) - other.get(Calendar.YEAR)
    // Days are compared only when the years match, so DAY_OF_YEAR differences across years never
    // decide the result.
    val day = get(Calendar.DAY_OF_YEAR) - other.get(Calendar.DAY_OF_YEAR)
    return if (year > 0) 1 else if (year < 0) -1 else if(day > 0) 1 else if (day<0) -1 else 0
}

/**
 * The year the week belongs to: late December can fall in week 1 of the next year, early January
 * in the last week of the previous one.
 */
private fun Calendar.yearOfWeek(week: Int): Int = get(Calendar.YEAR) + when {
    week == 1 && get(Calendar.MONTH) == Calendar.DECEMBER -> 1
    week >= 52 && get(Calendar.MONTH) == Calendar.JANUARY -> -1
    else -> 0
}

/**
 * True only when both the week number and the year of that week match the current date.
 */
fun Calendar.isThisWeek(): Boolean {
    val now = Calendar.getInstance()

    // WEEK_OF_YEAR follows the default locale's first day of week and minimal days, so both
    // calendars need the same settings for the week numbers to be comparable.
    val nowWeek  = now.get(Calendar.WEEK_OF_YEAR)
    val thisWeek = this.get(Calendar.WEEK_OF_YEAR)

    val nowYear = now.yearOfWeek(nowWeek)
    val thisYear = this.yearOfWeek(thisWeek)

    return nowYear == thisYear && nowWeek == thisWeek
}
