/*
 * Kotlin handle on a native archive reader from the "asar" library: construction loads the library
 * and calls construct, finalize calls destruct, and an archive opened with init or initByAssets is
 * then queried with read, exists, isDir or isFile.
 */
package com.aldalix.xnzx

import android.content.res.AssetManager

class Asar {
    init {
        System.loadLibrary("asar");
        construct()
    }

    protected fun finalize() {
        assets = null
        destruct()
    }

    fun initByAssets(assets: AssetManager, assetPath: String): Int {
        // Keeps the AssetManager referenced by this object until finalize.
        this.assets = assets
        return init(assets, assetPath)
    }

    // methods
    external fun init(archivePath: String): Int

    external fun read(path: String): ByteArray?
    external fun exists(path: String): Boolean
    external fun isDir(path: String): Boolean
    external fun isFile(path: String): Boolean

    private external fun init(assetManager: AssetManager, assetPath: String): Int

    private external fun construct()
    private external fun destruct()

    // properties
    private var fid: Long = 0
    private var assets: AssetManager? = null
}
