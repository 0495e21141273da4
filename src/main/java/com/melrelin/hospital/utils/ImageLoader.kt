package com.melrelin.hospital.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.melrelin.hospital.config.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lightweight async image loader — no Glide/Picasso needed.
 * Uses a simple memory LRU cache + background thread pool.
 *
 * Usage in Activity/Fragment:
 *   ImageLoader.load(imageView, imageUrl, placeholderResId = placeholderDrawable)
 *
 * Cache is keyed by the RESOLVED URL (through AppConfig.resolveImageUrl), so
 * relative and absolute forms of the same path share one cache entry.
 */
object ImageLoader {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most four downloads run at once, and further requests queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    // Cache key = resolved URL so relative and absolute paths share one entry
    private val cacheSize       = (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    private val memoryCache     = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, bitmap: Bitmap) = bitmap.byteCount / 1024
    }

    /**
     * Load an image into [imageView] from [rawUrl].
     *
     * @param rawUrl        Image URL/path from the API (relative path or full URL)
     * @param placeholderResId  Drawable shown while loading; stays visible on failure
     * @param onLoaded      Optional callback with the loaded bitmap (on main thread)
     */
    fun load(
        imageView: ImageView,
        rawUrl: String?,
        placeholderResId: Int? = null,
        onLoaded: ((Bitmap) -> Unit)? = null
    ) {
        // Set placeholder immediately so the view is never blank
        if (placeholderResId != null) imageView.setImageResource(placeholderResId)

        val resolvedUrl = AppConfig.resolveImageUrl(rawUrl)
        // Tag so we don't set stale image if view is recycled. It is set before every return below,
        // so a download still running for an earlier URL never replaces what this call shows.
        imageView.tag = resolvedUrl
        // Empty URLs and the placeholder file names are never fetched, so the placeholder stays in
        // place.
        if (resolvedUrl.isNullOrEmpty() ||
            resolvedUrl.endsWith("no_image.png") ||
            resolvedUrl.endsWith("default.png")) return

        // Cache hit — show immediately on main thread
        memoryCache.get(resolvedUrl)?.let { cached ->
            imageView.setImageBitmap(cached)
            onLoaded?.invoke(cached)
            return
        }

        executor.execute {
            var bitmap: Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                conn = URL(resolvedUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout    = 8000
                conn.doInput        = true
                conn.connect()
                // A non-200 response, or a stream that cannot be decoded, leaves bitmap null and
                // counts as failure.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.use { stream -> bitmap = BitmapFactory.decodeStream(stream) }
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }

            val loaded = bitmap
            if (loaded != null) {
                memoryCache.put(resolvedUrl, loaded)
                // The ImageView must be touched on the main thread, so the result is posted there.
                mainHandler.post {
                    if (imageView.tag == resolvedUrl) {
                        imageView.setImageBitmap(loaded)
                        onLoaded?.invoke(loaded)
                    }
                }
            }
            // On failure the placeholder set above stays visible
        }
    }

    /**
     * Pre-load into LRU cache without a target view (e.g. prefetch on list scroll).
     */
    fun putInCache(rawUrl: String?, bitmap: Bitmap) {
        // Keys use the same resolution as load, so prefetched entries are hit there; a null
        // resolved URL caches nothing.
        val key = AppConfig.resolveImageUrl(rawUrl) ?: return
        memoryCache.put(key, bitmap)
    }
}
