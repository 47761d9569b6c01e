/*
 * Top-level Android helpers covering phone and password checks by area code, screen metrics and
 * dp/px conversion, alert dialog builders, and turning a JobState into an error toast. They also
 * handle soft keyboard and system bar control, opening files and copying them to public Downloads,
 * splitting a rectangle into a grid, and reading system bar sizes. Most helpers that take no
 * Context reach the app through BaseApp.instance, so they need the application object to exist
 * before they are called. The dp/px helpers share one lazily fetched DisplayMetrics. The JobState
 * helpers feed each other: showErrorToast combines getCode, getSuggestion and getDetail into one
 * message.
 */
package com.aldalix.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.aldalix.activity.MediaActivity
import com.aldalix.base.BaseApp
import com.aldalix.base.JobState
import com.aldalix.classextend.showToast
import com.aldalix.xnzx.R

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.math.BigDecimal
import java.util.Calendar
import java.util.regex.Matcher
import java.util.regex.Pattern

const val minPwdLength = 4
const val maxPwdLength = 32
fun isPasswordValid(password_: String): Boolean {
    val password = password_.trim()
    // The bounds are inclusive after trimming, so 4 to 32 characters pass; "  abcd  " counts as
    // length 4 and is valid.
    return (minPwdLength <= password.length) && (password.length < maxPwdLength + 1)
}

// 按区号把号码中间几位替换为*
fun hidePhone(areaCode_: String, phone_: String): String {
    val areaCode = areaCode_.trim()
    val phone = phone_.trim().toCharArray()
    // The when yields the index range to mask, and the let applies it; an unknown area code
    // returns the trimmed number unmasked.
    when (areaCode) {
        "+65" -> IntRange(4, 7)
        "+86" -> IntRange(3, 6)
        "+852" -> IntRange(4, 7)
        "+853" -> IntRange(4, 7)
        "+886" -> IntRange(6, 9)
        else -> return String(phone)
    }.let {
        // Indices past the end stop the loop, so short input is masked only as far as it goes. For
        // example, "+86" with "13812345678" gives "138****5678", while "+86" with "12345" gives
        // "123**".
        for (i in it) if (i > phone.size - 1) break else phone[i] = '*'
    }
    return String(phone)
}

fun isPhoneValid(areaCode_: String, phone_: String): Boolean {
    val areaCode = areaCode_.trim()
    val phone = phone_.trim()
    // Only the ends are trimmed, so inner spaces or dashes make the match fail; an unknown area
    // code is rejected outright.
    val regex = when (areaCode) {
        // 新加坡
        "+65" -> "^(6|8|9)\\d{7}$"
        // 中国大陆
        "+86" -> "^[1]\\d{10}$"
        // 香港
        "+852" -> "^(5|6|8|9)\\d{7}$"
        // 澳门
        "+853" -> "^[6](8|6)\\d{6}$"
        // 台湾
        "+886" -> "^[0][9]\\d{8}$"
        else -> return false
    }
    val pattern: Pattern = Pattern.compile(regex)
    val matcher: Matcher = pattern.matcher(phone)
    return matcher.matches()
}

fun phoneLength(areaCode_: String): Int {
    val areaCode = areaCode_.trim()
    // Each length equals the digit count that isPhoneValid's pattern accepts for the same code;
    // for example, "+886" allows "09" plus 8 digits, which is 10. Unknown codes give 0.
    return when (areaCode) {
        // 新加坡
        "+65" -> 8
        // 中国大陆
        "+86" -> 11
        // 香港
        "+852" -> 8
        // 澳门
        "+853" -> 8
        // 台湾
        "+886" -> 10
        else -> 0
    }
}

/**
 * Fetched once on first use from BaseApp.instance, which must already be set; dp2px, px2dp and
 * px2dpI all read this object.
 */
val displayMetrics: DisplayMetrics by lazy { BaseApp.instance.resources.displayMetrics }

fun getDisplay(activity: Activity): Display {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above the activity's own display is preferred, and a null result falls
        // back to the window manager's default display.
        activity.display ?: activity.windowManager.defaultDisplay
    } else {
        activity.windowManager.defaultDisplay
    }
}

fun getDisplayMetrics(activity: Activity): DisplayMetrics {
    val dm = DisplayMetrics()
    // getRealMetrics reports the full display size, including areas covered by system bars, in the
    // current orientation.
    getDisplay(activity).getRealMetrics(dm)
    return dm
}

fun getDisplayInfo(activity: Activity): DisplayInfo {
    val dm = getDisplayMetrics(activity)
    // For example, a 1080x2400 screen gives an area of 2,592,000 and an aspect ratio of 0.45; the
    // aspect ratio flips above 1 in landscape.
    val area = dm.widthPixels.toDouble() * dm.heightPixels.toDouble()
    val aspectRatio = dm.widthPixels.toDouble() / dm.heightPixels.toDouble()
    return DisplayInfo(dm.widthPixels, dm.heightPixels, area, aspectRatio)
}

// 这个是屏幕的实际高度
fun getScreenHeight(activity: Activity): Int {
    return getDisplayMetrics(activity).heightPixels
}

fun getScreenAspectRatio(activity: Activity): Double {
    val dm = DisplayMetrics()
    getDisplay(activity).getRealMetrics(dm)
    // Same width/height ratio as DisplayInfo's aspectRatio, computed without building the other
    // fields.
    return dm.widthPixels.toDouble() / dm.heightPixels.toDouble()
}

fun getScreenArea(activity: Activity): Double {
    val dm = DisplayMetrics()
    getDisplay(activity).getRealMetrics(dm)
    return dm.widthPixels.toDouble() * dm.heightPixels.toDouble()
}

fun dp2px(value: Number): Int {
    // Adding 0.5 before truncation rounds positive values to the nearest pixel. At density 2.75,
    // 10dp gives 27.5 + 0.5, which becomes 28.
    return (value.toDouble() * displayMetrics.density + 0.5).toInt()
}

fun px2dp(value: Number): Float {
    return (value.toDouble() / displayMetrics.density).toFloat()
}

fun px2dpI(value: Number): Int {
    // Truncates instead of rounding; for example, 100px at density 3 gives 33.
    return (value.toDouble() / displayMetrics.density).toInt()
}

fun isPad(context: Context): Boolean {
    // Only the size bucket bits of screenLayout are kept; LARGE and XLARGE count as a pad. isPhone
    // is the exact complement, so an undefined size counts as a phone.
    val level = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return level >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

fun isPhone(context: Context): Boolean {
    val level = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return level < Configuration.SCREENLAYOUT_SIZE_LARGE
}

fun makeAlertDialog(context: Context, title_: Any?, content_: Any?): AlertDialog.Builder {
    // Title and content may each be a String, a string resource id, or any other value. An Int
    // that is not a valid resource shows as its number, and null shows as "null".
    val title = when (title_) {
        is String -> title_
        is Int -> {
            try {
                context.getString(title_)
            } catch (e: Exception) {
                title_.toString()
            }
        }
        else -> title_.toString()
    }
    val content = when (content_) {
        is String -> content_
        is Int -> {
            try {
                context.getString(content_)
            } catch (e: Exception) {
                content_.toString()
            }
        }
        else -> content_.toString()
    }
    // Returns the builder unshown, so callers add buttons and call show themselves.
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(content)
}

fun AlertDialog.Builder.onCancel(cb: (DialogInterface) -> Unit): AlertDialog.Builder {
    // Forces the dialog to be cancelable, so back or an outside tap reaches cb.
    setCancelable(true)
    setOnCancelListener { cb(it) }
    return this
}

fun AlertDialog.Builder.onDismiss(cb: (DialogInterface) -> Unit): AlertDialog.Builder {
    setOnDismissListener { cb(it) }
    return this
}

fun JobState.getCode(): Int {
    // Only Fatal and Rejected carry a code; every other state yields 0, which
    // showErrorToast(context, String) treats as having no code to print.
    return when (this) {
        is JobState.Fatal -> code
        is JobState.Rejected -> code
        else -> 0
    }
}

fun JobState.getSuggestion(): String {
    return when (this) {
        is JobState.Fatal -> {
            when {
                // Codes -1 and -2 get the network suggestion, while -3 and any 4xx or 5xx code get
                // "try again or call for help"; getDetail hides the detail for exactly these
                // codes.
                code == -1 || code == -2 -> {
                    BaseApp.instance.getString(R.string.pls_check_network_then_try_ag)
                }
                code == -3 || code in 400..499 || code in 500..599 -> {
                    BaseApp.instance.getString(R.string.pls_try_ag_or_call_for_help)
                }
                else -> {
                    BaseApp.instance.getString(R.string.pls_try_ag)
                }
            }
        }
        is JobState.Rejected -> {
            // A Rejected state with a message gets no suggestion, because getDetail shows that
            // message instead.
            if (msg.isNullOrBlank()) {
                BaseApp.instance.getString(R.string.pls_try_ag)
            } else {
                ""
            }
        }
        else -> ""
    }
}

fun JobState.getDetail(): String {
    return when (this) {
        is JobState.Fatal -> {
            when {
                // Fatal codes not covered by a specific suggestion expose err.toString() as the
                // detail.
                code == -3 || code == -2 || code == -1 || code in 400..499 || code in 500..599 -> ""
                else -> err.toString()
            }
        }
        is JobState.Rejected -> msg
        else -> ""
    }
}

fun JobState.showErrorToast(context: Context?, resultDesc: String) {
    val suggestion = this.getSuggestion()
    val detail = this.getDetail()
    val code = this.getCode()
    var desc = resultDesc
    // Parts are added only when present. For example, "Upload failed" with Fatal 404 gives "Upload
    // failed[404],<try again or call for help>". Fatal 7 gives "Upload failed[7],<try again>"
    // followed by a newline and err's text.
    if (code != 0) desc += "[$code]"
    if (suggestion.isNotBlank()) desc += ",$suggestion"
    if (detail.isNotBlank()) desc = desc + "\n" + detail
    showToast(context, desc, Toast.LENGTH_LONG)
}

fun JobState.showErrorToast(context: Context?, resultDescResId: Int) {
    // A null context returns early; an invalid resource id leaves the description empty, but the
    // toast is still shown.
    if (context == null) return
    var resultDesc = ""
    try {
        resultDesc = context.resources.getString(resultDescResId)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    this.showErrorToast(context, resultDesc)
}

fun JobState.showErrorToast(context: Context?) {
    var desc = ""
    // Unlike the overloads above, the code is always printed, even 0, and the detail follows with
    // no separator, as in "[0]".
    desc += "[${this.getCode()}]"
    desc += getDetail()
    showToast(context, desc, Toast.LENGTH_LONG)
}

fun isSoftShowing(activity: Activity): Boolean {
    // The keyboard counts as shown when the visible frame ends above two-thirds of the decor
    // height. For example, a decor height of 2400 gives a threshold of 1600, so a visible bottom
    // of 1400 means showing.
    val threshold = activity.window.decorView.height * 2 / 3
    val r = Rect()
    activity.window.decorView.getWindowVisibleDisplayFrame(r)
    return threshold > r.bottom
}

fun isSoftShowing(fragment: Fragment): Boolean {
    val activity = fragment.activity ?: return false
    return isSoftShowing(activity)
}

fun isSoftShowing(view: View): Boolean {
    // A view whose context is not directly an Activity is reported as having no keyboard showing.
    val activity = view.context as? Activity ?: return false
    return isSoftShowing(activity)
}

fun hideSoftInput(view: View): Boolean {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        ?: return false
    // Returns false when the input service is missing, and otherwise returns whatever
    // hideSoftInputFromWindow reports for the view's window.
    return imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun hideSoftInput(fragment: Fragment): Boolean {
    val view = fragment.view ?: return false
    return hideSoftInput(view)
}

fun showSoftInput(view: View): Boolean {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        ?: return false
    return imm.showSoftInput(view, 0)
}

fun pickDate(context: Context?, current: Calendar = Calendar.getInstance(), cb: (Calendar) -> Unit) {
    // A null context makes this a no-op, and cb is never called.
    context?:return
    DatePickerDialog(context, { _, year, month, dayOfMonth ->
        cb(Calendar.getInstance().apply { set(year, month, dayOfMonth) })
    },
        current.get(Calendar.YEAR),
        current.get(Calendar.MONTH),
        current.get(Calendar.DAY_OF_MONTH),
    ).show()
}

fun autoHideNavigationBar(activity: Activity) {
    // Sticky immersive mode: a swipe shows the bars briefly and they hide again on their own,
    // while the layout flags keep content laid out as if the bars were absent.
    activity.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

fun hideNavigationBar(activity: Activity) {
    activity.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
}

fun showNavigationBar(activity: Activity) {
    // Setting 0 clears every flag, including those set by autoHideNavigationBar.
    activity.window.decorView.systemUiVisibility = 0
}

fun getPicturesSaveDir(context: Context): File? {
    // When storage is mounted, the first app media directory is preferred; otherwise it falls back
    // to the app's Pictures directory, which may be null.
    return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
        if (context.externalMediaDirs.isNotEmpty()) context.externalMediaDirs[0]
        else context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    } else {
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    }
}

fun getFileSaveDir(context: Context): File? {
    return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
}

fun openFile(file: File) {
    // 1 先获取MimeType,决定用什么应用打开
    val extension = file.extension
    // An unknown extension falls back to text/plain, so the file still goes to the system viewer
    // path.
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "text/plain"
    // 2 构建intent并发送,音视频用内置播放页打开,其他文件交给系统处理
    val uri =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // From API 24 a content URI is required. The authority must match a FileProvider
            // declared in the manifest, and getUriForFile throws outside the try blocks when the
            // file is not under a path that provider exposes.
            FileProvider.getUriForFile(BaseApp.instance, BaseApp.instance.packageName + ".provider", file)
        else Uri.fromFile(file)
    // Only these two exact MIME types use the in-app MediaActivity, which receives the URI as a
    // string extra together with the file name.
    if (mimeType == "video/mp4" || mimeType == "audio/mpeg") {
        val intent = Intent(BaseApp.instance, MediaActivity::class.java)
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("uri", uri.toString())
        intent.putExtra("title", file.name)
        try {
            BaseApp.instance.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            showToast(BaseApp.instance, "沒有找到可打开此文件的应用")
        }
    } else {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        try {
            BaseApp.instance.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            showToast(BaseApp.instance, "沒有找到可打开此文件的应用")
        }
    }
}

fun openFile(path: String) {
    openFile(File(path))
}

/**
 * Both streams are always closed, even when the copy fails or the other stream is null. Returns
 * true only when the whole input was copied.
 */
private fun inputToOutput(ist: InputStream?, ost: OutputStream?): Boolean {
    var copied = false
    if (ist != null && ost != null) {
        try {
            val buffer = ByteArray(size = 4096)
            // Copies in 4096-byte chunks until read returns -1.
            var n = ist.read(buffer)
            while (n != -1) {
                ost.write(buffer, 0, n)
                n = ist.read(buffer)
            }
            // Reached only when the loop ends at end of stream, so an exception mid-copy leaves
            // the result false.
            copied = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    // Each stream is closed in its own try, so a failure closing the input still lets the output
    // close.
    try {
        ist?.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    try {
        ost?.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return copied
}

// 通过MediaStore写入公共下载目录,返回新建条目的uri；复制失败时删去该条目并返回null
fun copyPrivateToDownloadAfterVersionQ(context: Context, srcPath: String, dstName: String): Uri? {
    val values = ContentValues()
    values.put(MediaStore.DownloadColumns.DISPLAY_NAME, dstName)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(dstName).extension) ?: ""
    values.put(MediaStore.DownloadColumns.MIME_TYPE, mime)
    values.put(MediaStore.DownloadColumns.TITLE, dstName)
    // RELATIVE_PATH places the entry in the shared Download folder; an unknown extension stores an
    // empty MIME type.
    values.put(MediaStore.DownloadColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    val cr: ContentResolver = context.contentResolver
    // insert may return null; the output stream is then null, inputToOutput only closes the input
    // and returns false, and the method falls through to return null.
    val uri = cr.insert(downloadsUri, values)
    var ist: InputStream? = null
    try {
        ist = File(srcPath).inputStream()
        if (inputToOutput(ist, if (uri == null) null else cr.openOutputStream(uri))) return uri
    } catch (e: Exception) {
        e.printStackTrace()
        // Covers failures after the input opened but before inputToOutput took ownership of it,
        // such as openOutputStream throwing.
        ist?.close()
    }
    // Removes the inserted entry so that a failed copy does not leave an empty download behind.
    uri?.let { cr.delete(it, null, null) }
    return null
}

fun copyPrivateToDownloadBeforeVersionQ(context: Context, srcPath: String, dstName: String): Uri? {
    val srcFile = File(srcPath)
    var ist: InputStream? = null
    var outputFile: File? = null
    try {
        ist = FileInputStream(srcFile)
        // Writes into a fixed folder under the external storage root, which on these versions
        // needs storage write permission.
        val sd = Environment.getExternalStorageDirectory()
        val path = "nsb/download/"
        val downloadDir = File(sd, path)
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        outputFile = File(downloadDir, dstName)
        if (outputFile.exists()) {
            // An existing file with the same name is replaced.
            outputFile.delete()
        }
        val ost = outputFile.outputStream()
        if (inputToOutput(ist, ost)) return Uri.fromFile(outputFile)
    } catch (e: Exception) {
        e.printStackTrace()
        ist?.close()
    }
    // A failed copy leaves no partial file behind.
    outputFile?.delete()
    return null
}

fun copyPrivateToDownload(context: Context, srcPath: String, dstName: String): Uri? {
    // Both branches return null on failure and a URI to the copied file on success.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        copyPrivateToDownloadAfterVersionQ(context, srcPath, dstName)
    } else {
        copyPrivateToDownloadBeforeVersionQ(context, srcPath, dstName)
    }
}

fun isTouchView(view: View, event: MotionEvent): Boolean {
    val location = intArrayOf(0, 0)
    view.getLocationOnScreen(location)
    val left = location[0]
    val top = location[1]
    val bottom = top + view.height
    val right = left + view.width
    // Uses screen coordinates on both sides; the comparisons are strict, so a touch exactly on an
    // edge counts as outside.
    return event.rawX > left && event.rawX < right && event.rawY > top && event.rawY < bottom
}

// 应在dispatchTouchEvent中调用
fun hideInputWhenTouchOtherView(activity: Activity, ev: MotionEvent?, excludeViews: List<WeakReference<View?>>) {
    ev ?: return
    // Only ACTION_DOWN is considered, so each gesture is judged once, at its start.
    if (ev.action != MotionEvent.ACTION_DOWN) return
    for (w in excludeViews) {
        // Cleared references are skipped; a touch inside any live excluded view keeps the keyboard
        // open.
        val v = w.get() ?: continue
        if (isTouchView(v, ev)) return
    }
    val v = activity.currentFocus ?: return
    if (isTouchView(v, ev)) return
    if (!isSoftShowing(v)) return
    // Focus is cleared before the keyboard is hidden, so the field will not immediately ask for it
    // again.
    v.clearFocus()
    hideSoftInput(v)
}

@SuppressLint("MissingPermission")
fun Context.getLocation(): Location? {
    val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val list: List<String> = lm.getProviders(true)
    // Among enabled providers GPS is preferred over network; when neither is enabled, a toast is
    // shown and null returned.
    val provider = if (list.contains(LocationManager.GPS_PROVIDER)) {
        LocationManager.GPS_PROVIDER //是否为GPS位置控制器
    } else if (list.contains(LocationManager.NETWORK_PROVIDER)) {
        LocationManager.NETWORK_PROVIDER //是否为网络位置控制器
    } else {
        showToast(this, "没有可用的位置提供器")
        return null
    }
    var fineGranted = PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
    var coarseGranted = PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Both fine and coarse permissions must be granted; no permission request is made here.
    if (!fineGranted || !coarseGranted) {
        return null
    }
    // May still be null when the provider has no cached fix.
    return lm.getLastKnownLocation(provider)
}

fun formatByteSize(size: Long): String {
    // Uses 1024-based units. For example, 1536 gives kb 1.5, shown as "1.50KB", and 5,242,880
    // gives "5.00MB". Sizes under 1024 still show in KB, so 0 gives "0.00KB".
    val kb = 1.0 * size / 1024
    val mb = kb / 1024
    val gb = mb / 1024
    val tb = gb / 1024
    return when {
        // Going through kb.toString() gives BigDecimal the short decimal form, so rounding is
        // applied to that form and not to the double's binary expansion.
        mb < 1 -> BigDecimal(kb.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        gb < 1 -> BigDecimal(mb.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB"
        tb < 1 -> BigDecimal(gb.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
        else -> BigDecimal(tb.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB"
    }
}

/**
 * Splits a width x height area into n tiles as [x, y, w, h] arrays, using r = floor(sqrt(n)) rows
 * of about c = ceil(n/r) tiles each.
 */
fun divideRect(n: Int, width: Int, height: Int): List<Array<Int>> {
    val f = Math.floor(Math.sqrt(n.toDouble()))
    val r = f.toInt()
    var c = Math.ceil(n.toDouble() / r).toInt()
    var N = n
    val lst = ArrayList<Int>()
    val ret = ArrayList<Array<Int>>()
    // When only one tile would be left for the last row, rows shrink by one and the last row takes
    // the extra tile. For example, n=5 gives rows [2, 3], n=10 gives [3, 3, 4], and n=6 gives [3,
    // 3].
    if (1 == n - (c - 1) * r && n > 1) {
        c--
        while (N>1) { lst.add(if(c+1 == N) N else c); N-=c; }
    } else {
        while (N>0) { lst.add(if(c<N) c else N); N-=c; }
    }
    // n must be at least 1. With 0, r is 0 and this integer division throws; integer division also
    // leaves remainder pixels uncovered at the right and bottom.
    val h = height/r
    var i = 0
    for (n in lst) {
        val w = width/n
        for (j in 0 until n) ret.add(arrayOf(j*w, i*h, w, h))
        i++
    }
    return ret
}

/**
 * Same row layout as the Int version; with n=0 the row list is empty and an empty list is
 * returned.
 */
fun divideRect(n: Int, width: Float, height: Float): List<Array<Float>> {
    val f = Math.floor(Math.sqrt(n.toDouble()))
    val r = f.toInt()
    var c = Math.ceil(n.toDouble() / r).toInt()
    var N = n
    val lst = ArrayList<Int>()
    val ret = ArrayList<Array<Float>>()
    if (1 == n - (c - 1) * r && n > 1) {
        c--
        while (N>1) { lst.add(if(c+1 == N) N else c); N-=c; }
    } else {
        while (N>0) { lst.add(if(c<N) c else N); N-=c; }
    }
    val h = height/r
    var i = 0
    for (n in lst) {
        val w = width/n
        for (j in 0 until n) ret.add(arrayOf(j*w, i*h, w, h))
        i++
    }
    return ret
}

@SuppressLint("DiscouragedApi", "InternalInsetResource")
fun getStatusBarHeight(): Int {
    var h = 0
    try {
        // getIdentifier returns 0 when the dimension is absent, and the size lookup then throws
        // and is caught, so 0 is returned.
        val resourceId = BaseApp.instance.resources.getIdentifier("status_bar_height", "dimen", "android")
        h = BaseApp.instance.resources.getDimensionPixelSize(resourceId)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return h
}

@SuppressLint("DiscouragedApi", "InternalInsetResource")
fun getNavigationBarHeight(): Int {
    var h = 0
    try {
        val resourceId = BaseApp.instance.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        h = BaseApp.instance.resources.getDimensionPixelSize(resourceId)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return h
}

@SuppressLint("DiscouragedApi", "InternalInsetResource")
fun getHasNavigationBar(): Boolean {
    var r = false
    try {
        val resourceId = BaseApp.instance.resources.getIdentifier("config_showNavigationBar", "bool", "android")
        // When the framework bool exists, the "qemu.hw.mainkeys" property overrides it: "1" means
        // no navigation bar and "0" forces one. Without the bool, a missing permanent menu key is
        // taken to mean a navigation bar is present.
        if (resourceId != 0) {
            var s = getNavigationBarOverride()
            r = when {
                s == "1" -> false
                s == "0" -> true
                else -> BaseApp.instance.resources.getBoolean(resourceId)
            }
        } else {
            r = !ViewConfiguration.get(BaseApp.instance).hasPermanentMenuKey()
        }
    } catch (e: Exception) {
        // Any failure leaves the result false.
        e.printStackTrace()
    }
    return r
}

@SuppressLint("InternalInsetResource")
private fun getNavigationBarOverride(): Any? {
    // Starts as "", so any reflection failure makes getHasNavigationBar fall back to the framework
    // bool.
    var v: Any? = ""
    try {
        // SystemProperties is not public API, so it is reached through reflection.
        val c = Class.forName("android.os.SystemProperties")
        val get: Method = c.getDeclaredMethod("get", String::class.java)
        get.setAccessible(true)
        v = get.invoke(null, "qemu.hw.mainkeys")
    } catch (e: Throwable) {

    }
    return v
}
