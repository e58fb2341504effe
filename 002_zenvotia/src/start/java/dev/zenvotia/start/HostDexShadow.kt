/*
 * The start's stand-in for the device's dex runtime: Robolectric runs JVM bytecode, not dex. A dex
 * class loader asked for a class it doesn't find through its parent translates its dex files
 * (the ones GuestDex prepared, rewritten) to JVM classes with dex2jar and defines them from there.
 */
package dev.zenvotia.start

import com.googlecode.d2j.dex.Dex2jar
import dalvik.system.BaseDexClassLoader
import dalvik.system.DexFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.util.zip.ZipFile

@Implements(BaseDexClassLoader::class)
class HostDexShadow {
    @RealObject
    private lateinit var loader: BaseDexClassLoader

    private var translated: ClassLoader? = null

    @Implementation
    protected fun findClass(name: String): Class<*> {
        val classes = translated ?: Translated(dexFiles().map(::jar), loader.parent).also { translated = it }
        return classes.loadClass(name)
    }

    /** Defines the classes of the translated jars; what their parent holds comes from the parent. */
    private class Translated(private val jars: List<File>, parent: ClassLoader) : ClassLoader(parent) {
        override fun findClass(name: String): Class<*> {
            for (jar in jars) ZipFile(jar).use { zip ->
                val entry = zip.getEntry(name.replace('.', '/') + ".class") ?: return@use
                val bytes = zip.getInputStream(entry).use { it.readBytes() }
                return defineClass(name, bytes, 0, bytes.size)
            }
            throw ClassNotFoundException(name)
        }
    }

    /** The dex files on the loader's path. */
    private fun dexFiles(): List<File> {
        val pathList = BaseDexClassLoader::class.java.getDeclaredField("pathList").apply { isAccessible = true }.get(loader)
        val elements = pathList.javaClass.getDeclaredField("dexElements").apply { isAccessible = true }.get(pathList) as Array<*>
        return elements.map { element ->
            val dex = element!!.javaClass.getDeclaredField("dexFile").apply { isAccessible = true }.get(element) as DexFile
            File(dex.name)
        }
    }

    /** The jar of [dex]'s classes, translated once for each version of the file. */
    private fun jar(dex: File): File {
        val jar = File(dex.parentFile, "${dex.name}-${dex.lastModified()}.jar")
        if (!jar.isFile) Dex2jar.from(dex.readBytes()).to(jar.toPath())
        return jar
    }
}
