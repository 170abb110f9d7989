package com.valmerel.colorpick

import android.app.Application
import com.valmerel.colorpick.core.NativeBridge
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlin.concurrent.thread

class ColorPickApplication : Application() {

    /**
     * Completes once [onCreate] has extracted the bundled data assets and published their
     * location to the native engine (see [awaitDataReady]).
     */
    private val dataReady = CompletableDeferred<File>()

    override fun onCreate() {
        super.onCreate()
        // Extraction and native registration do file I/O, so they run off the main thread.
        thread(name = "data-asset-extract", isDaemon = false) {
            val dataDir = extractDataAssetsIfNeeded()
            // The native side receives filesDir (the parent of data/); it falls back to data/
            // itself only if there is no parent.
            NativeBridge.nativeSetApplicationPath(dataDir.parentFile?.absolutePath ?: dataDir.absolutePath)
            // Completed only after native registration, so anyone resuming from awaitDataReady can
            // rely on the engine already knowing the path.
            dataReady.complete(dataDir)
        }
    }

    /** Suspends until [onCreate]'s background extraction + native path registration has finished. */
    suspend fun awaitDataReady(): File = dataReady.await()

    /** Extract assets/data/ to filesDir/data/ on first launch, or when the cached data version
     *  differs from the bundled one. */
    private fun extractDataAssetsIfNeeded(): File {
        val outDir = File(filesDir, "data")
        val versionFile = File(filesDir, ".data_version")
        val currentVersion = "2"

        // Check if data exists and version matches
        if (outDir.exists() && versionFile.exists() &&
            versionFile.readText() == currentVersion) {
            return outDir
        }

        // Clear old data and extract fresh
        outDir.deleteRecursively()
        copyAssetDir("data", outDir)
        // Written after the copy, so an interrupted extraction leaves no matching version and the
        // data is extracted again on the next launch.
        versionFile.writeText(currentVersion)

        return outDir
    }

    private fun copyAssetDir(assetPath: String, outDir: File) {
        // list() gives an empty array for a plain file; a null result copies nothing.
        val entries = assets.list(assetPath) ?: return
        if (entries.isEmpty()) {
            // It's a file
            outDir.parentFile?.mkdirs()
            assets.open(assetPath).use { input ->
                outDir.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            // It's a directory
            outDir.mkdirs()
            for (entry in entries) {
                copyAssetDir("$assetPath/$entry", File(outDir, entry))
            }
        }
    }
}
