/*
 * Detects which GL API a guest draws with from the markers in its dex code and native libraries.
 */
package dev.zenvotia

import android.content.Context
import java.util.zip.ZipFile

/** Which GL API a guest draws with, read from its dex code and native libraries. */
object GuestImage {
    enum class Detection { NONE, GLES1, GLES2, GLES3 }

    // Highest API first: a library or class naming it decides.
    private val MARKERS = listOf(
        Detection.GLES3 to listOf("libGLESv3.so", "Landroid/opengl/GLES30;"),
        Detection.GLES2 to listOf("libGLESv2.so", "Landroid/opengl/GLES20;"),
        Detection.GLES1 to listOf("libGLESv1_CM.so", "Ljavax/microedition/khronos/opengles/GL10;"),
    )

    fun detect(ctx: Context, app: ApkInfo): Detection = runCatching {
        val text = ZipFile(app.path).use { zip ->
            zip.entries().asSequence()
                .filter { it.name.endsWith(".dex") || it.name.startsWith("lib/") && it.name.endsWith(".so") }
                .joinToString("\n") { String(zip.getInputStream(it).use { s -> s.readBytes() }, Charsets.ISO_8859_1) }
        }
        MARKERS.firstOrNull { (_, names) -> names.any(text::contains) }?.first ?: Detection.NONE
    }.getOrDefault(Detection.NONE)
}
