/*
 * Turns the `classes*.dex` entries of an APK into a cached set of rewritten, read-only DEX files,
 * and returns them with a bundled platform DEX. `prepare` keys a cache directory by a digest of
 * the launch inputs and entry checksums, then takes the root's locks. On a miss, `build` extracts
 * each entry into a temporary directory, rewrites it in place through `rewrite`, and writes a
 * completion marker. `publish` then renames that directory into place, and `sweep` deletes stale
 * siblings. The internal helpers each take one instruction and return either a replacement invoke
 * instruction or null when it does not match.
 */
package dev.zenvotia

import android.content.Context
import android.os.SystemClock
import com.android.tools.smali.dexlib2.DexFileFactory
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.iface.instruction.FiveRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.Instruction
import com.android.tools.smali.dexlib2.iface.instruction.OneRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.instruction.RegisterRangeInstruction
import com.android.tools.smali.dexlib2.iface.instruction.ThreeRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.TwoRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.formats.Instruction21c
import com.android.tools.smali.dexlib2.iface.instruction.formats.Instruction31c
import com.android.tools.smali.dexlib2.iface.instruction.formats.Instruction35c
import com.android.tools.smali.dexlib2.iface.instruction.formats.Instruction3rc
import com.android.tools.smali.dexlib2.iface.reference.MethodReference
import com.android.tools.smali.dexlib2.iface.reference.StringReference
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction35c
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction3rc
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableMethodReference
import com.android.tools.smali.dexlib2.rewriter.DexRewriter
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * Extracts, path-rewrites and caches copies of the APK's DEX files.
 */
internal object GuestDex {
	/**
	 * Created in every cache root by `locked`; `sweep` skips it, so cleanup never removes the file
	 * other processes are locking.
	 */
	private const val LOCK_FILE = ".lock"
	/**
	 * Written last in `build`, so a directory holding it was fully extracted and rewritten before
	 * being published; `isComplete` requires it.
	 */
	private const val CACHE_MARKER = ".ok"
	private const val PLATFORM_ROOT = ".platform"
	/** Incompatible rewriter output changes must invalidate older local caches. */
	private const val CACHE_VERSION = 28
	/**
	 * Used both as the asset name and as the file name, and merged by name into the sorted list
	 * `prepare` returns.
	 */
	private const val PLATFORM_DEX = "guestplatform.dex"
	/**
	 * One monitor object per absolute cache root path, created on first use and kept for the life
	 * of the process.
	 */
	private val locks = ConcurrentHashMap<String, Any>()
	/**
	 * Serializes `platformDex` within this process before it takes the platform root's own locks.
	 */
	private val platformLock = Any()
	private val PENDING_INTENT_FACTORIES =
		setOf("getActivity", "getActivities", "getBroadcast", "getService", "getForegroundService")
	private val ENVIRONMENT_METHODS =
		setOf("getExternalStorageDirectory", "getExternalStoragePublicDirectory")
	/**
	 * `redirect` only swaps `Signature.getInstance` when its parameters equal this list, i.e. the
	 * `(String, String)` overload.
	 */
	private const val SIGNATURE_CLASS = "Ljava/security/Signature;"
	private val SIGNATURE_FACTORY = listOf("Ljava/lang/String;", "Ljava/lang/String;")
	private const val URL_CLASS = "Ljava/net/URL;"
	private const val SSL_SOCKET_CLASS = "Ljavax/net/ssl/SSLSocket;"
	private const val PENDING_INTENT_CLASS = "Landroid/app/PendingIntent;"
	private const val ENVIRONMENT_CLASS = "Landroid/os/Environment;"
	private const val SYSTEM_CLASS = "Ljava/lang/System;"
	private const val CONNECTIVITY_MANAGER_CLASS = "Landroid/net/ConnectivityManager;"
	private const val DISPLAY_CLASS = "Landroid/view/Display;"
	private const val EGL10_CLASS = "Ljavax/microedition/khronos/egl/EGL10;"
	private const val EGL11_CLASS = "Ljavax/microedition/khronos/egl/EGL11;"
	private const val EGL14_CLASS = "Landroid/opengl/EGL14;"
	private const val GL_SURFACE_VIEW_CLASS = "Landroid/opengl/GLSurfaceView;"
	private const val BYTE_BUFFER_CLASS = "Ljava/nio/ByteBuffer;"
	/**
	 * Only listed in the pre-scan strings, so a file mentioning it is loaded and passed to the
	 * rewriter module.
	 */
	private const val ADS_SDK_CLASS = "Lcom/rovio/rcs/ads/AdsSdk;"
	private val HTTP_CONNECTION_CLASSES =
		setOf(
			"Ljava/net/URLConnection;",
			"Ljava/net/HttpURLConnection;",
			"Ljavax/net/ssl/HttpsURLConnection;",
		)
	private val HTTP_CONNECTION_CALLS = setOf("connect", "getInputStream", "getOutputStream")
	private const val INET_ADDRESS_CLASS = "Ljava/net/InetAddress;"
	private val INET_ADDRESS_CALLS = setOf("getByName", "getAllByName")
	/**
	 * Swaps on either interface are sent to one static helper whose first parameter is typed as
	 * `EGL10`, which `EGL11` extends.
	 */
	private val EGL_SWAP_CLASSES = setOf(EGL10_CLASS, EGL11_CLASS)
	private val DISPLAY_ROTATION_CALLS = setOf("getRotation", "getOrientation")
	private const val DEX_CLASS_LOADER_CLASS = "Ldalvik/system/DexClassLoader;"
	private const val GUEST_DEX_CLASS_LOADER_CLASS = "Ldev/zenvotia/GuestDexClassLoader;"
	/**
	 * Joins the fixed prefix with '/' and the segments with nothing, e.g. ("GoogleApi",
	 * "Availability;") gives "Lcom/google/android/gms/common/GoogleApiAvailability;".
	 */
	private fun playServicesClass(vararg segments: String): String {
		val prefix = listOf("Lcom", "google", "android", "gms", "common")
		return prefix.joinToString("/") + "/" + segments.joinToString("")
	}

	private val PLAY_SERVICES_UTIL_CLASS = playServicesClass("GooglePlayServices", "Util;")
	private val PLAY_SERVICES_AVAILABILITY_CLASS = playServicesClass("GoogleApi", "Availability;")
	/**
	 * Maps a method name to the parameter lists accepted for it; an empty list stands for the
	 * no-argument form, and `getNetworkInfo` accepts both its int and its Network overloads.
	 */
	private val CONNECTIVITY_QUERIES: Map<String, Set<List<String>>> =
		mapOf(
			"getActiveNetworkInfo" to setOf(emptyList()),
			"getNetworkInfo" to setOf(listOf("I"), listOf("Landroid/net/Network;")),
			"getAllNetworkInfo" to setOf(emptyList()),
			"getActiveNetwork" to setOf(emptyList()),
			"getNetworkCapabilities" to setOf(listOf("Landroid/net/Network;")),
		)
	private const val GUEST_NATIVES = "Ldev/zenvotia/GuestNatives;"
	private const val GUEST_ADS = "Ldev/zenvotia/GuestAds;"
	private const val GUEST_CONNECTIVITY = "Ldev/zenvotia/GuestConnectivity;"
	private const val GUEST_DISPLAY = "Ldev/zenvotia/GuestDisplay;"
	private const val GUEST_ENVIRONMENT = "Ldev/zenvotia/GuestEnvironment;"
	private const val GUEST_CRYPTO = "Ldev/zenvotia/GuestCrypto;"
	private const val GUEST_PENDING_INTENTS = "Ldev/zenvotia/GuestPendingIntents;"
	private const val GUEST_PLAY_SERVICES = "Ldev/zenvotia/GuestPlayServices;"
	private const val GUEST_PRESENT = "Ldev/zenvotia/GuestPresent;"
	private const val GUEST_TLS = "Ldev/zenvotia/GuestTls;"
	/**
	 * Serializes work on one cache root: a per-path monitor within this process
	 * and a file lock across processes.
	 */
	private fun <T> locked(root: File, block: () -> T): T {
		// Within one JVM, a second `FileChannel.lock` on an overlapping region throws instead of
		// waiting, so threads must first queue on this shared monitor.
		val monitor = locks.computeIfAbsent(root.absolutePath) { Any() }
		synchronized(monitor) {
			// The root must exist before the lock file can be opened inside it.
			root.mkdirs()
			// Blocks until this process holds the exclusive file lock; `use` releases the lock and
			// closes the file before the monitor is left. `prepare` nests the platform root's lock
			// inside the APK root's lock.
			return RandomAccessFile(File(root, LOCK_FILE), "rw").use { file ->
				file.channel.lock().use { block() }
			}
		}
	}

	/**
	 * Deletes everything in `root` except `keep` and the lock file. Old cache-key directories have
	 * no temporary owner and are always removed. Temporary directories are removed if this process
	 * made them or if their pid has no `/proc` entry.
	 */
	private fun sweep(root: File, keep: File) {
		root.listFiles()?.forEach { entry ->
			if (entry == keep || entry.name == LOCK_FILE) return@forEach
			val owner = temporaryOwner(entry)
			if (owner == null || owner == android.os.Process.myPid() || !File("/proc/$owner").exists()) {
				entry.deleteRecursively()
			}
		}
	}

	/**
	 * Reads the pid from a ".tmp-<pid>-<nanos>" name, e.g. ".tmp-1234-99" gives 1234. Names
	 * without the prefix, or with a non-numeric pid field, give null.
	 */
	private fun temporaryOwner(entry: File): Int? {
		val name = entry.name
		if (!name.startsWith(".tmp-")) return null
		return name.removePrefix(".tmp-").substringBefore('-').toIntOrNull()
	}

	/**
	 * Returns the extracted and rewritten DEX files of the APK together with the
	 * platform DEX, sorted by file name.
	 */
	@Throws(IOException::class)
	fun prepare(
		host: Context,
		apkPath: String,
		packageName: String,
		data: File,
		obb: File,
		onStage: ((LaunchStage) -> Unit)? = null,
	): List<File> {
		// With no top-level `classes*.dex` entries, nothing is cached, no stage is reported and
		// the platform DEX is not returned.
		val apk = File(apkPath)
		val entries = dexEntries(apk)
		if (entries.isEmpty()) return emptyList()
		onStage?.invoke(LaunchStage.DEX)
		// One cache root per APK file name. Each distinct key gets its own subdirectory, and after
		// a build `sweep` leaves only that one.
		val cacheRoot = File(host.filesDir, "dex/${apk.nameWithoutExtension}")
		// Only the path is used here: it goes into the key and into the `/proc/cpuinfo` rule; the
		// file itself is not created by this code.
		val cpuInfo = File(host.codeCacheDir, "cpuinfo").absolutePath
		val key = cacheKey(packageName, data, obb, cpuInfo, entries)
		return locked(cacheRoot) {
			val directory = File(cacheRoot, key)
			val names = entries.map { it.name }
			val started = SystemClock.elapsedRealtime()
			// Hit and build are decided under the lock, so two launches cannot both build into the
			// same directory at once.
			val hit = isComplete(directory, names)
			if (hit) {
				// Cached files are kept read-only on a hit as well, because recent Android
				// releases refuse to load writable DEX files through class loaders.
				for (name in names) File(directory, name).apply { if (canWrite()) setReadOnly() }
			} else {
				build(host, apk, packageName, data, obb, cpuInfo, cacheRoot, directory, entries, onStage)
			}
			// Called while the APK root is still locked, so the platform root's lock is always
			// taken second.
			val platform = platformDex(host)
			val elapsed = SystemClock.elapsedRealtime() - started
			ZenvotiaLog.i("Zenvotia", "dex cache: ${if (hit) "hit" else "built"} ${entries.size} files in $elapsed ms")
			(names + PLATFORM_DEX).sorted().map { name ->
				if (name == PLATFORM_DEX) platform else File(directory, name)
			}
		}
	}

	/**
	 * Rewrites one DEX file in place. The file is left as it was when the package name is empty,
	 * when the pre-scan finds none of the target strings, or when dexlib2 cannot parse it.
	 */
	@Throws(IOException::class)
	fun rewrite(
		file: File,
		packageName: String,
		data: File,
		obb: File,
		cpuInfo: String,
		onStage: ((LaunchStage) -> Unit)? = null,
	) {
		// The path rules are built from the package name.
		if (packageName.isEmpty()) return
		// The first element of each pair is the source prefix matched by `rewritePath`, and the
		// second is its replacement.
		val pathRules = rules(packageName, data.absolutePath, obb.absolutePath, cpuInfo)
		onStage?.invoke(LaunchStage.DEX_READ)
		// The strings the cheap byte scan looks for: every source path prefix plus the class
		// descriptors the instruction helpers match on.
		val scanStrings =
			pathRules.map { it.first } +
				listOf(
					SIGNATURE_CLASS,
					PENDING_INTENT_CLASS,
					ENVIRONMENT_CLASS,
					SYSTEM_CLASS,
					BYTE_BUFFER_CLASS,
					DEX_CLASS_LOADER_CLASS,
					CONNECTIVITY_MANAGER_CLASS,
					DISPLAY_CLASS,
					EGL10_CLASS,
					EGL11_CLASS,
					EGL14_CLASS,
					GL_SURFACE_VIEW_CLASS,
					ADS_SDK_CLASS,
					PLAY_SERVICES_UTIL_CLASS,
					PLAY_SERVICES_AVAILABILITY_CLASS,
					URL_CLASS,
					INET_ADDRESS_CLASS,
					SSL_SOCKET_CLASS,
				) + HTTP_CONNECTION_CLASSES
		// Skip loading files that mention none of the rewritten paths or classes.
		if (!GuestDexScan.containsAny(file, scanStrings)) {
			ZenvotiaLog.i("Zenvotia", "dex paths: ${file.name} unchanged")
			return
		}
		val dex = try {
			DexFileFactory.loadDexFile(file, Opcodes.getDefault())
		} catch (exception: Exception) {
			// Files that cannot be parsed stay as extracted.
			ZenvotiaLog.w("Zenvotia", "dex ${file.name} not readable: $exception")
			return
		}
		// The path rules go into the rewriter module; the instruction helpers below have the
		// signatures such a module would call per instruction.
		val rewriter = DexRewriter(DexRewriterModule(pathRules))
		onStage?.invoke(LaunchStage.DEX_REWRITE)
		val rewritten = rewriter.dexFileRewriter.rewrite(dex)
		// Writing to a sibling file keeps the extracted original intact if writing fails partway;
		// any leftover output from an earlier run is deleted first.
		val output = File(file.parentFile, "rewritten-${file.name}")
		output.delete()
		DexFileFactory.writeDexFile(output.absolutePath, rewritten)
		onStage?.invoke(LaunchStage.DEX_WRITE)
		// `File.renameTo` may refuse to replace an existing file, so the original is deleted and
		// the rename is tried again.
		if (!output.renameTo(file)) {
			// Replace the original when renaming over it fails.
			file.delete()
			output.renameTo(file)
		}
		ZenvotiaLog.i("Zenvotia", "dex paths: ${file.name} rewritten")
	}

	/**
	 * CRC and size come from the ZIP entry metadata; `ZipEntry` reports -1 for either when it is
	 * unknown.
	 */
	private data class DexEntry(val name: String, val crc: Long, val size: Long)

	/**
	 * Keeps only top-level entries such as "classes.dex" or "classes3.dex", skips anything in a
	 * subdirectory, and returns them sorted by name.
	 */
	@Throws(IOException::class)
	private fun dexEntries(apk: File): List<DexEntry> = ZipFile(apk).use { zip ->
		zip.entries().asSequence()
			.filter { it.name.startsWith("classes") && it.name.endsWith(".dex") && !it.name.contains('/') }
			.sortedBy { it.name }
			.map { DexEntry(it.name, it.crc, it.size) }
			.toList()
	}

	/**
	 * Any change to the version, package, data or obb path, cpuinfo path, or an entry's name, CRC
	 * or size gives a new directory. Example raw text: "27|pkg|/d|/o|/c|classes.dex:1234:5678|",
	 * which is hashed down to its first 32 hex characters.
	 */
	private fun cacheKey(
		packageName: String,
		data: File,
		obb: File,
		cpuInfo: String,
		entries: List<DexEntry>,
	): String =
		buildString {
			append(CACHE_VERSION).append('|')
			append(packageName).append('|')
			append(data.absolutePath).append('|')
			append(obb.absolutePath).append('|')
			append(cpuInfo).append('|')
			for (entry in entries) append(entry.name).append(':').append(entry.crc).append(':').append(entry.size).append('|')
		}.let(::digest).take(32)

	/**
	 * Formats the SHA-256 as 64 lowercase hex characters, two per byte; callers keep the first 32.
	 */
	private fun digest(raw: String): String =
		MessageDigest.getInstance("SHA-256")
			.digest(raw.toByteArray(Charsets.UTF_8))
			.joinToString("") { "%02x".format(it.toInt() and 0xff) }

	/** Extracts the bundled platform DEX into a cache keyed by the host APK. */
	private fun platformDex(host: Context): File = synchronized(platformLock) {
		// The key depends only on the host APK's length and modification time, so updating the
		// host yields a fresh platform directory.
		val source = File(host.applicationInfo.sourceDir)
		val root = File(host.filesDir, "dex/$PLATFORM_ROOT")
		val key = digest("$CACHE_VERSION|${source.length()}|${source.lastModified()}").take(32)
		locked(root) {
			val directory = File(root, key)
			val file = File(directory, PLATFORM_DEX)
			// Extraction happens only when the published file is missing; a present file is just
			// made read-only again.
			if (!file.isFile) {
				// The pid in the name lets `sweep` in a later run tell live owners' temporaries
				// from abandoned ones.
				val temporary = File(root, ".tmp-${android.os.Process.myPid()}-${System.nanoTime()}")
				temporary.deleteRecursively()
				// `mkdirs` also returns false when the directory already exists, so that case is
				// accepted.
				if (!temporary.mkdirs() && !temporary.isDirectory) {
					throw IOException(host.getString(R.string.error_dex_create, temporary.path))
				}
				try {
					val output = File(temporary, PLATFORM_DEX)
					host.assets.open(PLATFORM_DEX).use { input -> output.outputStream().use { input.copyTo(it) } }
					output.setReadOnly()
					publish(host, temporary, directory, listOf(PLATFORM_DEX))
					sweep(root, keep = directory)
				} catch (exception: Throwable) {
					// On any failure only the temporary directory is removed, and a previously
					// published directory is left alone.
					temporary.deleteRecursively()
					throw exception
				}
			}
			file.apply { if (canWrite()) setReadOnly() }
		}
	}

	/**
	 * A directory counts as complete only with its marker and every expected file present as
	 * regular files.
	 */
	private fun isComplete(directory: File, names: List<String>): Boolean =
		directory.isDirectory &&
			File(directory, CACHE_MARKER).isFile &&
			names.all { File(directory, it).isFile }

	/**
	 * Extracts every entry into a fresh temporary directory, rewrites it, makes it read-only,
	 * marks the set complete and publishes it. On any throwable the temporary directory is deleted
	 * and the error rethrown.
	 */
	private fun build(
		host: Context,
		apk: File,
		packageName: String,
		data: File,
		obb: File,
		cpuInfo: String,
		root: File,
		directory: File,
		entries: List<DexEntry>,
		onStage: ((LaunchStage) -> Unit)?,
	) {
		val names = entries.map { it.name }
		// The pid feeds `sweep`'s ownership check, and the nanosecond time keeps repeated builds
		// from one process apart.
		val temporary = File(root, ".tmp-${android.os.Process.myPid()}-${System.nanoTime()}")
		temporary.deleteRecursively()
		if (!temporary.mkdirs()) throw IOException(host.getString(R.string.error_dex_create, temporary.path))
		try {
			ZipFile(apk).use { zip ->
				for (entry in entries) {
					val output = File(temporary, entry.name)
					// Throws when an entry listed earlier by `dexEntries` is no longer in the APK.
					val source = zip.getEntry(entry.name)
						?: throw IOException(host.getString(R.string.error_dex_missing, entry.name))
					zip.getInputStream(source).use { input ->
						output.outputStream().use { input.copyTo(it) }
					}
					// Rewriting comes before `setReadOnly` because `rewrite` replaces the file
					// through a rename.
					rewrite(output, packageName, data, obb, cpuInfo, onStage)
					output.setReadOnly()
				}
			}
			// Written only after every entry succeeded, so an interrupted build never looks
			// complete.
			File(temporary, CACHE_MARKER).writeText("")
			publish(host, temporary, directory, names)
			// Remove other cache keys and temporary directories no longer owned by a live process.
			sweep(root, keep = directory)
		} catch (exception: Throwable) {
			temporary.deleteRecursively()
			throw exception
		}
	}

	@Throws(IOException::class)
	private fun publish(host: Context, temporary: File, directory: File, names: List<String>) {
		if (isComplete(directory, names)) {
			temporary.deleteRecursively()
			return
		}
		directory.deleteRecursively()
		if (!temporary.renameTo(directory)) {
			// Another process may have published the same cache in the meantime.
			if (!isComplete(directory, names)) {
				throw IOException(host.getString(R.string.error_dex_publish, directory.path))
			}
		}
		// Reached when the rename failed but a complete directory already exists; the unused
		// temporary copy is removed.
		if (temporary.exists()) temporary.deleteRecursively()
	}

	/** Returns the registers an instruction refers to. */
	internal fun registersOf(instruction: Instruction): List<Int> = when (instruction) {
		is FiveRegisterInstruction ->
			listOf(instruction.registerC, instruction.registerD, instruction.registerE,
				instruction.registerF, instruction.registerG).take(instruction.registerCount)
		is RegisterRangeInstruction ->
			(instruction.startRegister until instruction.startRegister + instruction.registerCount).toList()
		is ThreeRegisterInstruction ->
			listOf(instruction.registerA, instruction.registerB, instruction.registerC)
		is TwoRegisterInstruction -> listOf(instruction.registerA, instruction.registerB)
		is OneRegisterInstruction -> listOf(instruction.registerA)
		else -> emptyList()
	}

	/** Redirects a DexClassLoader constructor call on the given receiver to GuestDexClassLoader. */
	internal fun rewriteDexLoaderConstructor(instruction: Instruction, receiverRegister: Int): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		if (reference.definingClass != DEX_CLASS_LOADER_CLASS || reference.name != "<init>") return null
		val target =
			ImmutableMethodReference(
				GUEST_DEX_CLASS_LOADER_CLASS,
				reference.name,
				reference.parameterTypes,
				reference.returnType,
			)
		return when (instruction) {
			is Instruction35c ->
				if (
					instruction.opcode == Opcode.INVOKE_DIRECT &&
					instruction.registerCount > 0 &&
					instruction.registerC == receiverRegister
				) {
					ImmutableInstruction35c(
						instruction.opcode,
						instruction.registerCount,
						instruction.registerC,
						instruction.registerD,
						instruction.registerE,
						instruction.registerF,
						instruction.registerG,
						target,
					)
				} else {
					null
				}
			is Instruction3rc ->
				if (
					instruction.opcode == Opcode.INVOKE_DIRECT_RANGE &&
					instruction.registerCount > 0 &&
					instruction.startRegister == receiverRegister
				) {
					ImmutableInstruction3rc(instruction.opcode, instruction.startRegister, instruction.registerCount, target)
				} else {
					null
				}
			else -> null
		}
	}

	/**
	 * Returns the literal of a `const-string` or `const-string/jumbo` instruction, and null for
	 * any other instruction.
	 */
	internal fun pathOf(instruction: Instruction): String? = when (instruction) {
		is Instruction21c ->
			if (instruction.opcode == Opcode.CONST_STRING) (instruction.reference as? StringReference)?.string else null
		is Instruction31c ->
			if (instruction.opcode == Opcode.CONST_STRING_JUMBO) (instruction.reference as? StringReference)?.string else null
		else -> null
	}

	/** Redirects selected static framework calls to the guest replacements. */
	internal fun redirect(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		val replacement = when (reference.definingClass) {
			SIGNATURE_CLASS ->
				GUEST_CRYPTO.takeIf { reference.name == "getInstance" && reference.parameterTypes == SIGNATURE_FACTORY }
			ENVIRONMENT_CLASS ->
				GUEST_ENVIRONMENT.takeIf { reference.name in ENVIRONMENT_METHODS }
			SYSTEM_CLASS ->
				GUEST_NATIVES.takeIf { reference.name == "load" && reference.isSingleString() }
			PENDING_INTENT_CLASS ->
				GUEST_PENDING_INTENTS.takeIf { reference.name in PENDING_INTENT_FACTORIES }
			else -> null
		} ?: return null
		val target =
			ImmutableMethodReference(
				replacement,
				reference.name,
				reference.parameterTypes,
				reference.returnType,
			)
		return when (instruction) {
			is Instruction35c ->
				ImmutableInstruction35c(
					instruction.opcode,
					instruction.registerCount,
					instruction.registerC,
					instruction.registerD,
					instruction.registerE,
					instruction.registerF,
					instruction.registerG,
					target,
				)
			is Instruction3rc ->
				ImmutableInstruction3rc(
					instruction.opcode,
					instruction.startRegister,
					instruction.registerCount,
					target,
				)
			else -> null
		}
	}

	private fun MethodReference.isSingleString(): Boolean =
		parameterTypes.size == 1 && parameterTypes[0].toString() == "Ljava/lang/String;"

	/** Routes buffer swaps, renderer setup and direct buffer allocation to guest helpers. */
	internal fun presentation(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		val replacement = when {
			reference.name == "eglSwapBuffers" && reference.definingClass in EGL_SWAP_CLASSES ->
				ImmutableMethodReference(GUEST_PRESENT, reference.name, listOf(EGL10_CLASS) + reference.parameterTypes, reference.returnType)
			reference.name == "eglSwapBuffers" && reference.definingClass == EGL14_CLASS ->
				ImmutableMethodReference(GUEST_PRESENT, reference.name, reference.parameterTypes, reference.returnType)
			reference.name == "setRenderer" &&
				reference.definingClass == GL_SURFACE_VIEW_CLASS &&
				reference.parameterTypes.size == 1 ->
				ImmutableMethodReference(GUEST_PRESENT, reference.name,
					listOf(GL_SURFACE_VIEW_CLASS) + reference.parameterTypes, reference.returnType)
			reference.name == "allocateDirect" &&
				reference.definingClass == BYTE_BUFFER_CLASS &&
				reference.parameterTypes == listOf("I") ->
				ImmutableMethodReference(GUEST_NATIVES, reference.name, reference.parameterTypes, reference.returnType)
			else -> null
		} ?: return null
		return asStatic(instruction, replacement)
	}

	/**
	 * Turns virtual, interface, super or static invokes into static ones while keeping the
	 * registers, so a former receiver becomes the first argument. Direct invokes and non-invoke
	 * formats give null.
	 */
	private fun asStatic(instruction: Instruction, reference: MethodReference): Instruction? = when (instruction) {
		is Instruction35c -> {
			val opcode = when (instruction.opcode) {
				Opcode.INVOKE_VIRTUAL,
				Opcode.INVOKE_INTERFACE,
				Opcode.INVOKE_SUPER,
				Opcode.INVOKE_STATIC,
				-> Opcode.INVOKE_STATIC
				else -> return null
			}
			ImmutableInstruction35c(
				opcode,
				instruction.registerCount,
				instruction.registerC,
				instruction.registerD,
				instruction.registerE,
				instruction.registerF,
				instruction.registerG,
				reference,
			)
		}
		is Instruction3rc -> {
			val opcode = when (instruction.opcode) {
				Opcode.INVOKE_VIRTUAL_RANGE,
				Opcode.INVOKE_INTERFACE_RANGE,
				Opcode.INVOKE_SUPER_RANGE,
				Opcode.INVOKE_STATIC_RANGE,
				-> Opcode.INVOKE_STATIC_RANGE
				else -> return null
			}
			ImmutableInstruction3rc(opcode, instruction.startRegister, instruction.registerCount, reference)
		}
		else -> null
	}

	/** Routes SSLSocket.setEnabledProtocols to GuestTls. */
	internal fun tlsProtocols(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		if (
			reference.definingClass != SSL_SOCKET_CLASS ||
			reference.name != "setEnabledProtocols" ||
			reference.parameterTypes != listOf("[Ljava/lang/String;")
		) {
			return null
		}
		val target =
			when (instruction) {
				is Instruction35c ->
					if (instruction.opcode == Opcode.INVOKE_VIRTUAL) {
						ImmutableInstruction35c(
							Opcode.INVOKE_STATIC,
							instruction.registerCount,
							instruction.registerC,
							instruction.registerD,
							instruction.registerE,
							instruction.registerF,
							instruction.registerG,
							ImmutableMethodReference(GUEST_TLS, reference.name, listOf(SSL_SOCKET_CLASS) + reference.parameterTypes, reference.returnType),
						)
					} else {
						null
					}
				is Instruction3rc ->
					if (instruction.opcode == Opcode.INVOKE_VIRTUAL_RANGE) {
						ImmutableInstruction3rc(
							Opcode.INVOKE_STATIC_RANGE,
							instruction.startRegister,
							instruction.registerCount,
							ImmutableMethodReference(GUEST_TLS, reference.name, listOf(SSL_SOCKET_CLASS) + reference.parameterTypes, reference.returnType),
						)
					} else {
						null
					}
				else -> null
			}
		return target
	}

	/**
	 * Routes URL connections, connection I/O and host lookups through GuestAds.
	 */
	internal fun adNetwork(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		return when (reference.definingClass) {
			URL_CLASS -> {
				if (reference.name != "openConnection" || reference.parameterTypes.isNotEmpty()) {
					return null
				}
				asStatic(
					instruction,
					ImmutableMethodReference(
						GUEST_ADS,
						reference.name,
						listOf(URL_CLASS),
						"Ljava/net/URLConnection;",
					),
				)
			}
			in HTTP_CONNECTION_CLASSES -> {
				if (reference.name !in HTTP_CONNECTION_CALLS) {
					return null
				}
				asStatic(
					instruction,
					ImmutableMethodReference(
						GUEST_ADS,
						reference.name,
						listOf("Ljava/net/URLConnection;") + reference.parameterTypes,
						reference.returnType,
					),
				)
			}
			INET_ADDRESS_CLASS -> {
				if (
					reference.name !in INET_ADDRESS_CALLS ||
					reference.parameterTypes != listOf("Ljava/lang/String;")
				) {
					return null
				}
				asStatic(
					instruction,
					ImmutableMethodReference(
						GUEST_ADS,
						reference.name,
						reference.parameterTypes,
						reference.returnType,
					),
				)
			}
			else -> null
		}
	}

	/** Routes the listed ConnectivityManager queries to GuestConnectivity. */
	internal fun connectivityQuery(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		if (reference.definingClass != CONNECTIVITY_MANAGER_CLASS) {
			return null
		}
		if (reference.parameterTypes !in
			(CONNECTIVITY_QUERIES[reference.name] ?: return null)
		) {
			return null
		}
		val target =
			ImmutableMethodReference(
				GUEST_CONNECTIVITY,
				reference.name,
				listOf(CONNECTIVITY_MANAGER_CLASS) + reference.parameterTypes,
				reference.returnType,
			)
		return when (instruction) {
			is Instruction35c -> {
				if (instruction.opcode != Opcode.INVOKE_VIRTUAL) {
					return null
				}
				ImmutableInstruction35c(
					Opcode.INVOKE_STATIC,
					instruction.registerCount,
					instruction.registerC,
					instruction.registerD,
					instruction.registerE,
					instruction.registerF,
					instruction.registerG,
					target,
				)
			}
			is Instruction3rc -> {
				if (instruction.opcode != Opcode.INVOKE_VIRTUAL_RANGE) {
					return null
				}
				ImmutableInstruction3rc(
					Opcode.INVOKE_STATIC_RANGE,
					instruction.startRegister,
					instruction.registerCount,
					target,
				)
			}
			else -> null
		}
	}

	/** Routes Display rotation queries to GuestDisplay. */
	internal fun displayRotation(instruction: Instruction): Instruction? {
		val reference =
			((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		if (
			reference.definingClass != DISPLAY_CLASS ||
			reference.name !in DISPLAY_ROTATION_CALLS ||
			reference.parameterTypes.isNotEmpty()
		) {
			return null
		}
		val target =
			ImmutableMethodReference(
				GUEST_DISPLAY,
				reference.name,
				listOf(DISPLAY_CLASS),
				"I",
			)
		return when (instruction) {
			is Instruction35c ->
				if (instruction.opcode == Opcode.INVOKE_VIRTUAL) {
					ImmutableInstruction35c(Opcode.INVOKE_STATIC, instruction.registerCount, instruction.registerC, instruction.registerD, instruction.registerE, instruction.registerF, instruction.registerG, target)
				} else null
			is Instruction3rc ->
				if (instruction.opcode == Opcode.INVOKE_VIRTUAL_RANGE) {
					ImmutableInstruction3rc(Opcode.INVOKE_STATIC_RANGE, instruction.startRegister, instruction.registerCount, target)
				} else null
			else -> null
		}
	}

	/** Routes Play Services' user-recoverable error checks to GuestPlayServices. */
	internal fun playServices(instruction: Instruction): Instruction? {
		val reference = ((instruction as? ReferenceInstruction)?.reference) as? MethodReference ?: return null
		val valid =
			(reference.definingClass == PLAY_SERVICES_UTIL_CLASS &&
				reference.name == "isUserRecoverableError") ||
				(reference.definingClass == PLAY_SERVICES_AVAILABILITY_CLASS &&
					reference.name == "isUserResolvableError")
		if (
			!valid ||
			reference.parameterTypes.size != 1 ||
			reference.parameterTypes[0].toString() != "I" ||
			reference.returnType.toString() != "Z"
		) {
			return null
		}
		val target =
			when (reference.definingClass) {
				PLAY_SERVICES_UTIL_CLASS ->
					ImmutableMethodReference(
						GUEST_PLAY_SERVICES,
						reference.name,
						reference.parameterTypes,
						reference.returnType,
					)
				PLAY_SERVICES_AVAILABILITY_CLASS ->
					ImmutableMethodReference(
						GUEST_PLAY_SERVICES,
						"isUserRecoverableError",
						listOf("Ljava/lang/Object;") + reference.parameterTypes,
						reference.returnType,
					)
				else -> return null
			}
		return asStatic(instruction, target)
	}

	/** Maps a path with the first rule whose prefix matches it at a path boundary. */
	internal fun rewritePath(value: String, rules: List<Pair<String, String>>): String {
		for ((from, to) in rules) {
			if (value == from || value.startsWith("$from/")) return to + value.substring(from.length)
		}
		return value
	}

	/**
	 * Package-specific data and obb prefixes come before the broad storage roots, so
	 * "/storage/emulated/0/Android/data/<pkg>/f" maps under `data` rather than under guest
	 * storage. The identity rule placed early keeps paths already under guest storage from
	 * matching any later rule.
	 */
	private fun rules(packageName: String, data: String, obb: String, cpuInfo: String): List<Pair<String, String>> {
		val guestStorage = GuestStorage.root().absolutePath
		return listOf(
			// Serve the guest its own cpuinfo file.
			"/proc/cpuinfo" to cpuInfo,
			// Paths already inside guest storage stay as they are.
			guestStorage to guestStorage,
			"/storage/emulated/0/Android/data/$packageName" to data,
			"/mnt/sdcard/Android/data/$packageName" to data,
			"/sdcard/Android/data/$packageName" to data,
			"/data/user/0/$packageName" to data,
			"/data/data/$packageName" to data,
			"/storage/emulated/0/Android/obb/$packageName" to obb,
			"/mnt/sdcard/Android/obb/$packageName" to obb,
			"/sdcard/Android/obb/$packageName" to obb,
			"/Android/obb" to "/android/obb",
			"/storage/emulated/0" to guestStorage,
			"/storage/self/primary" to guestStorage,
			"/storage/sdcard0" to guestStorage,
			"/storage/sdcard" to guestStorage,
			"/mnt/sdcard" to guestStorage,
			"/sdcard" to guestStorage,
		)
	}
}
