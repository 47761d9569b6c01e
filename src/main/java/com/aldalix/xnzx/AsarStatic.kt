/*
 * Native helpers from the "asar" library, loaded on first use: the library version, and unpacking
 * an archive from assets or a file into a directory.
 */
package com.aldalix.xnzx

import android.content.res.AssetManager

object AsarStatic {
    init {
        System.loadLibrary("asar");
    }

    external fun version(): String

    external fun unpack(assetManager: AssetManager, assetPath: String, extractPath: String): Int

    external fun unpack(archivePath: String, extractPath: String): Int
}
