package dev.zenvotia

import android.content.IntentFilter
import android.content.res.Resources
import android.os.PatternMatcher
import android.util.TypedValue
import java.util.zip.ZipFile

/**
 * Minimal reader for the APK's binary `AndroidManifest.xml`.
 *
 * Every call is defensive: any parse problem yields null or an empty map rather than throwing.
 */
internal object ApkManifest {
    /**
     * Name of the zip entry that componentFilters reads; its bytes are the compiled binary XML
     * form that the chunk parser below walks, not text XML.
     */
    const val FILE = "AndroidManifest.xml"

    /**
     * A declared intent filter. Label and icon are kept as raw resource references.
     */
    internal class Filter(
        val priority: Int,
        /** Raw `@string` reference for `android:label`; 0 means none. */
        val labelRes: Int = 0,
        /** Literal (non-resource) `android:label`, used when there is no resource reference. */
        val nonLocalizedLabel: String? = null,
        /** Raw `@drawable/@mipmap` reference for the filter-specific icon; 0 means none. */
        val icon: Int = 0,
    ) {
        /**
         * Filled by components from the action and category elements nested in this filter; being
         * sets, a value declared twice is kept once.
         */
        val actions = HashSet<String>()
        val categories = HashSet<String>()

        /** One element per `<data>` declaration, mapping each attribute name to its value. */
        val data = ArrayList<Map<String, String>>()

        /** Builds an [IntentFilter] from the declared actions, categories, priority and data. */
        @Throws(IntentFilter.MalformedMimeTypeException::class)
        fun toIntentFilter(): IntentFilter = IntentFilter().also { filter ->
            actions.forEach(filter::addAction)
            // Each data map is applied on its own, but IntentFilter collects types, schemes,
            // authorities and paths into one filter, so values from separate data elements end up
            // combined.
            categories.forEach(filter::addCategory)
            filter.priority = priority
            for (entry in data) {
                // A malformed MIME type makes addDataType throw; inside componentFilters that
                // exception lands in its runCatching, so the whole result becomes the empty map.
                entry["mimeType"]?.let(filter::addDataType)
                entry["scheme"]?.let(filter::addDataScheme)
                // The authority is added only when a host is present; a port with no host is
                // dropped, and a missing port is passed as null.
                entry["host"]?.let { host -> filter.addDataAuthority(host, entry["port"]) }
                // Keys are attribute names taken from the string pool with no namespace prefix, so
                // only exact names such as "pathPrefix" reach a branch and any other key is
                // ignored.
                entry.forEach { (key, value) ->
                    when (key) {
                        "path" -> filter.addDataPath(value, PatternMatcher.PATTERN_LITERAL)
                        "pathPrefix" -> filter.addDataPath(value, PatternMatcher.PATTERN_PREFIX)
                        "pathSuffix" -> filter.addDataPath(value, PatternMatcher.PATTERN_SUFFIX)
                        "pathPattern" -> filter.addDataPath(value, PatternMatcher.PATTERN_SIMPLE_GLOB)
                        "pathAdvancedPattern" -> filter.addDataPath(
                            value,
                            PatternMatcher.PATTERN_ADVANCED_GLOB,
                        )

                        "ssp" -> filter.addDataSchemeSpecificPart(
                            value,
                            PatternMatcher.PATTERN_LITERAL,
                        )

                        "sspPrefix" -> filter.addDataSchemeSpecificPart(
                            value,
                            PatternMatcher.PATTERN_PREFIX,
                        )

                        "sspSuffix" -> filter.addDataSchemeSpecificPart(
                            value,
                            PatternMatcher.PATTERN_SUFFIX,
                        )

                        "sspPattern" -> filter.addDataSchemeSpecificPart(
                            value,
                            PatternMatcher.PATTERN_SIMPLE_GLOB,
                        )

                        "sspAdvancedPattern" -> filter.addDataSchemeSpecificPart(
                            value,
                            PatternMatcher.PATTERN_ADVANCED_GLOB,
                        )
                    }
                }
            }
        }

        /**
         * Can throw for the same reason as toIntentFilter, since it calls it first.
         */
        @Throws(IntentFilter.MalformedMimeTypeException::class)
        fun toDeclaredFilter(): DeclaredFilter =
            DeclaredFilter(toIntentFilter(), labelRes, nonLocalizedLabel, icon)
    }

    /**
     * Grouping key for componentFilters and filters; only ACTIVITY candidates can be chosen as
     * launcher.
     */
    internal enum class Kind { ACTIVITY, RECEIVER, SERVICE, PROVIDER }

    /** An [IntentFilter] together with its declared label and icon. */
    internal class DeclaredFilter(
        val filter: IntentFilter,
        val labelRes: Int,
        val nonLocalizedLabel: CharSequence?,
        val icon: Int,
    )

    /**
     * All declared intent filters in the APK, grouped by component kind and then keyed by
     * component class name; each component maps to its list of filters.
     *
     * [resources], when non-null, resolves the filters' resource references.
     */
    fun componentFilters(
        path: String,
        resources: Resources?,
        useRoundIcon: Boolean,
    ): Map<Kind, Map<String, List<DeclaredFilter>>> =
        runCatching {
            /**
             * use closes the zip on every path, including the early return and any exception.
             */
            ZipFile(path).use { zip ->
                val entry = zip.getEntry(FILE) ?: return emptyMap()
                // The whole manifest entry is read into memory, because the parser needs random
                // access by offset.
                val bytes = zip.getInputStream(entry).use { it.readBytes() }
                // With null resources, reference-valued priorities fall back to 0 and
                // reference-valued data attributes are dropped.
                filters(bytes, resources?.let(::ResourceValues), useRoundIcon)
                    .mapValues { (_, byName) ->
                        byName.mapValues { (_, filters) -> filters.map { it.toDeclaredFilter() } }
                    }
            }
        }.getOrDefault(emptyMap())

    /**
     * The class-name of the launcher activity, or null when none can be determined.
     *
     * Prefers an enabled activity whose filters declare MAIN/LAUNCHER. Falls back to a
     * MAIN/LEANBACK_LAUNCHER activity, then to any other activity whose filters declare MAIN.
     * Activity aliases are resolved to their target.
     *
     * Never throws; returns null on any parse problem.
     */
    fun launcherActivity(manifest: ByteArray): String? =
        runCatching {
            // No resolver is needed here, because ranking reads only action and category names,
            // which are literal strings.
            val components = components(Bin(manifest), values = null, useRoundIcon = false)
                ?: return null
            // Exceptions thrown by the parser or by Bin bounds checks are turned into null by
            // getOrNull.
            chooseLauncher(components)
        }.getOrNull()

    /**
     * Reads every declared filter's action/category/data values. Resource references are
     * resolved through [values] when it is given.
     */
    internal fun filters(
        manifest: ByteArray,
        values: Values?,
        useRoundIcon: Boolean = false,
    ): Map<Kind, Map<String, List<Filter>>> =
        runCatching {
            // A null result (element before string pool, unnamed activity) becomes an empty list,
            // so the caller gets an empty map rather than null.
            val components = components(Bin(manifest), values, useRoundIcon) ?: emptyList()
            // associate keeps the last entry for a key, so when two components of one kind share a
            // class name, the later one's filters win.
            components.groupBy { it.kind }.mapValues { (_, candidates) ->
                candidates.associate { it.name to it.filters }
            }
        }.getOrDefault(emptyMap())

    /**
     * Every declared component, each paired with its intent filters, or null when an element
     * precedes the string pool or an activity has no name.
     */
    private fun components(
        bin: Bin,
        values: Values?,
        useRoundIcon: Boolean,
    ): List<Candidate>? {
        // The outer chunk must carry the XML type; otherwise require throws and the caller's
        // runCatching supplies its default.
        require(bin.u16(0) == CHUNK_XML)
        // Capping at the array size keeps a declared size larger than the data from extending the
        // walk, and bytes past the declared size are ignored.
        val end = minOf(bin.size, bin.u32(4))

        val result = ArrayList<Candidate>()
        var current: Candidate? = null
        var filter: Filter? = null
        var strings: List<String>? = null
        var packageName: String? = null

        // Offset 8 skips the outer chunk's type, header size and total size fields.
        var offset = 8
        while (offset + 8 <= end) {
            val type = bin.u16(offset)
            val headerSize = bin.u16(offset + 2)
            val size = bin.u32(offset + 4)
            // Offset is advanced before dispatch, so below, the current chunk always starts at
            // offset - size.
            offset += size
            // size >= headerSize >= 8 guarantees each step advances by at least 8 bytes, so a zero
            // size cannot loop forever; a chunk running past end aborts the parse.
            require(headerSize >= 8 && size >= headerSize && offset <= end)

            when (type) {
                // A later string pool replaces an earlier one.
                CHUNK_STRING_POOL -> strings = readStrings(bin, offset - size)

                CHUNK_START_ELEMENT -> {
                    val pool = strings ?: return null
                    // The element's name index sits 4 bytes after the header (after the namespace
                    // index); an index outside the pool throws and the caller's runCatching
                    // handles it.
                    val name = pool[bin.u32(offset - size + headerSize + 4)]
                    val attrs = readAttributes(bin, offset - size, headerSize, pool)
                    // Names are matched without namespace, so an element counts by local name
                    // alone.
                    when (name) {
                        "manifest" -> packageName = attrs["package"]?.text

                        // Components nested inside another component are ignored.
                        "activity", "activity-alias" -> if (current == null) {
                            // An unnamed activity aborts the whole parse with null, unlike the
                            // unnamed service, receiver or provider below, which is only skipped.
                            val raw = attrs["name"]?.text ?: return null
                            // A missing or non-boolean enabled attribute counts as enabled.
                            current = Candidate(
                                name = resolve(raw, packageName),
                                alias = name == "activity-alias",
                                target = attrs["targetActivity"]?.text
                                    ?.let { resolve(it, packageName) },
                                enabled = attrs["enabled"]?.flag ?: true,
                                kind = Kind.ACTIVITY,
                            )
                        }

                        "service", "receiver", "provider" -> if (current == null) {
                            val raw = attrs["name"]?.text
                            if (raw != null) {
                                // Any tag here that is not receiver or service can only be
                                // provider.
                                val kind = when (name) {
                                    "receiver" -> Kind.RECEIVER
                                    "service" -> Kind.SERVICE
                                    else -> Kind.PROVIDER
                                }
                                current = Candidate(
                                    name = resolve(raw, packageName),
                                    alias = false,
                                    target = null,
                                    enabled = attrs["enabled"]?.flag ?: true,
                                    kind = kind,
                                )
                            } else {
                                // Leaving current null makes the following intent-filter elements
                                // of this unnamed component ignored.
                                current = null
                            }
                        }

                        "intent-filter" -> if (current != null) {
                            // Priority comes from a literal integer, else from a resolved
                            // reference, else 0; for example priority="999" stored as a decimal
                            // int gives 999.
                            val priority = attrs["priority"]?.number
                                ?: attrs["priority"]?.reference?.let { values?.integer(it) }
                                ?: 0
                            // When enabled, a non-zero round icon takes precedence for the
                            // filter icon, falling back to icon, then none.
                            val roundRef = if (useRoundIcon) attrs["roundIcon"]?.reference else null
                            // For example, with useRoundIcon true, a roundIcon reference R wins
                            // over icon; a roundIcon of 0 or absent falls back to icon, then to 0.
                            val icon = (roundRef?.takeIf { it != 0 } ?: attrs["icon"]?.reference ?: 0)
                            Filter(
                                priority = priority,
                                labelRes = attrs["label"]?.reference ?: 0,
                                nonLocalizedLabel = attrs["label"]?.let {
                                    // A label is kept either as a reference in labelRes or as
                                    // literal text here, never both.
                                    if (it.reference == null) it.text else null
                                },
                                icon = icon,
                            ).also {
                                // Tracking the open filter lets later action, category and data
                                // elements attach to it; outside any filter it is null and those
                                // elements are ignored.
                                current.filters += it
                                filter = it
                            }
                        }

                        "action" -> attrs["name"]?.text?.let { filter?.actions?.add(it) }
                        "category" -> attrs["name"]?.text?.let { filter?.categories?.add(it) }
                        "data" -> filter?.data?.add(
                            attrs.mapNotNull { (key, attr) ->
                                val value = attr.text ?: attr.reference?.let { values?.string(it) }
                                // Attributes with neither text nor a resolvable reference are left
                                // out of the map.
                                value?.let { key to it }
                            }.toMap(),
                        )
                    }
                }

                // End tags are needed to close the current component and the open filter.
                CHUNK_END_ELEMENT -> {
                    val pool = strings ?: return null
                    val name = pool[bin.u32(offset - size + headerSize + 4)]
                    when (name) {
                        "activity", "activity-alias", "service", "receiver", "provider" -> {
                            // A component is added only when its end tag is seen, so one left
                            // unclosed at the end of the data is not returned.
                            current?.let { result += it }
                            current = null
                        }

                        "intent-filter" -> filter = null
                    }
                }
            }
        }
        // Components appear in document order, which chooseLauncher relies on for ties.
        return result
    }

    /** The class name of the best-ranked candidate (an alias gives its target), or null if none qualifies. */
    private fun chooseLauncher(components: List<Candidate>): String? {
        // Lower rank is better; Int.MAX_VALUE makes any ranked candidate beat the start value.
        var best: Candidate? = null
        var bestRank = Int.MAX_VALUE
        for (c in components) {
            val rank = rank(c) ?: continue
            // Strict comparison keeps the first candidate in manifest order among equal ranks.
            if (rank < bestRank) {
                bestRank = rank
                best = c
            }
        }
        val winner = best ?: return null
        // An alias yields its target, or its own name when it has no target; for example, an alias
        // "pkg.Home" targeting "pkg.Main" yields "pkg.Main".
        return if (winner.alias) winner.target ?: winner.name else winner.name
    }

    /** 0 = MAIN/LAUNCHER, 1 = MAIN/LEANBACK_LAUNCHER, 2 = MAIN, null = not a launcher. */
    private fun rank(candidate: Candidate): Int? {
        // Disabled components and non-activities never rank; aliases are activities and are ranked
        // on their own filters.
        if (!candidate.enabled || candidate.kind != Kind.ACTIVITY) return null

        var rank: Int? = null
        // Keeps the smallest rank across all filters of the candidate.
        fun consider(value: Int) {
            if (rank == null || value < rank!!) rank = value
        }
        for (filter in candidate.filters) {
            // A filter counts only if it declares MAIN; categories alone give no rank.
            if (ACTION_MAIN !in filter.actions) continue
            consider(
                when {
                    // Within one filter, LAUNCHER outranks LEANBACK_LAUNCHER; an activity with one
                    // filter of each gets 0.
                    CATEGORY_LAUNCHER in filter.categories -> 0
                    CATEGORY_LEANBACK in filter.categories -> 1
                    else -> 2
                },
            )
        }
        return rank
    }

    /**
     * With package "pkg": ".Main" and "Main" both become "pkg.Main", while "a.b.Main" is left
     * unchanged.
     */
    private fun resolve(name: String, packageName: String?): String = when {
        // Names are left as written when the manifest element has not been read yet or lacks a
        // package attribute.
        packageName == null -> name
        name.startsWith(".") -> packageName + name
        '.' !in name -> "$packageName.$name"
        else -> name
    }

    /**
     * Resolves resource references found in attributes; a null return means the reference stays
     * unresolved and the caller falls back.
     */
    internal interface Values {
        fun string(id: Int): String?
        fun integer(id: Int): Int?
    }

    private class ResourceValues(private val resources: Resources) : Values {
        /**
         * Only values that do not vary by configuration are used, so a string with per-locale
         * variants resolves to null.
         */
        override fun string(id: Int): String? =
            value(id)?.takeIf { it.changingConfigurations == 0 }?.coerceToString()?.toString()

        /**
         * Accepts only integer-family types; any other type, such as a string, gives null.
         */
        override fun integer(id: Int): Int? =
            value(id)?.takeIf { it.type in TypedValue.TYPE_FIRST_INT..TypedValue.TYPE_LAST_INT }
                ?.data

        /**
         * getValue with resolveRefs true follows reference chains; an unknown id throws, which
         * becomes null here.
         */
        private fun value(id: Int): TypedValue? = runCatching {
            TypedValue().also { resources.getValue(id, it, true) }
        }.getOrNull()
    }

    /**
     * One manifest component being collected; name and target are already package-resolved.
     */
    private class Candidate(
        val name: String,
        val alias: Boolean,
        val target: String?,
        val enabled: Boolean,
        val kind: Kind,
    ) {
        /**
         * Filters in declaration order, appended while the component's element is open.
         */
        val filters = ArrayList<Filter>()
    }

    /**
     * readAttributes fills only one of these per attribute, except that raw text may carry its
     * integer too.
     */
    private class Attribute(
        val text: String? = null,
        val flag: Boolean? = null,
        val number: Int? = null,
        val reference: Int? = null,
    )

    /**
     * Chunk type codes of the compiled binary XML format.
     */
    private const val CHUNK_XML = 0x0003
    private const val CHUNK_STRING_POOL = 0x0001
    private const val CHUNK_START_ELEMENT = 0x0102
    private const val CHUNK_END_ELEMENT = 0x0103

    /**
     * String pool flag bit selecting UTF-8 over UTF-16 encoding.
     */
    private const val UTF8_FLAG = 1 shl 8

    /**
     * Value data type codes read from each attribute's typed value.
     */
    private const val TYPE_REFERENCE = 0x01
    private const val TYPE_STRING = 0x03
    private const val TYPE_INT_DEC = 0x10
    private const val TYPE_INT_HEX = 0x11
    private const val TYPE_INT_BOOLEAN = 0x12

    private const val ACTION_MAIN = "android.intent.action.MAIN"
    private const val CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER"
    private const val CATEGORY_LEANBACK = "android.intent.category.LEANBACK_LAUNCHER"

    private fun readStrings(bin: Bin, chunk: Int): List<String> {
        val headerSize = bin.u16(chunk + 2)
        val count = bin.u32(chunk + 8)
        val flags = bin.u32(chunk + 16)
        val stringsStart = bin.u32(chunk + 20)
        // u32 returns a signed Int, so a count or start at or above 2^31 reads negative and is
        // rejected.
        require(count >= 0 && stringsStart >= 0)

        val offsets = chunk + headerSize
        val base = chunk + stringsStart
        val utf8 = (flags and UTF8_FLAG) != 0

        // Each entry of the offset table is relative to stringsStart; for example string 2's
        // offset is read at offsets + 8.
        return List(count) { i -> readString(bin, base + bin.u32(offsets + 4 * i), utf8) }
    }

    /**
     * Both encodings prefix each string with a length whose high bit marks a two-part length.
     */
    private fun readString(bin: Bin, start: Int, utf8: Boolean): String {
        var cursor = start
        return if (!utf8) {
            // UTF-16 length counts code units; for example 0x8001 followed by 0x0002 gives (1 shl
            // 16) or 2 = 65538.
            var length = bin.u16(cursor)
            cursor += 2
            if (length and 0x8000 != 0) {
                length = (length and 0x7FFF shl 16) or bin.u16(cursor)
                cursor += 2
            }
            bin.utf16(cursor, length)
        } else {
            // Two length prefixes: character length (skipped) and byte length.
            var length = bin.u8(cursor++)
            // For example, bytes 0x81 0x05 give (1 shl 8) or 5 = 261.
            if (length and 0x80 != 0) {
                length = (length and 0x7F shl 8) or bin.u8(cursor++)
            }
            require(length >= 0)
            // The second prefix is the byte length, which is what the decoder needs.
            length = bin.u8(cursor++)
            if (length and 0x80 != 0) {
                length = (length and 0x7F shl 8) or bin.u8(cursor++)
            }
            // No terminator is read; exactly length bytes are decoded.
            bin.utf8(cursor, length)
        }
    }

    /**
     * Maps attribute names (namespace ignored) to their decoded value; a repeated name keeps the
     * last one.
     */
    private fun readAttributes(
        bin: Bin,
        chunk: Int,
        headerSize: Int,
        strings: List<String>,
    ): Map<String, Attribute> {
        val start = chunk + headerSize
        // These offsets follow the element's namespace and name fields, which take the first 8
        // bytes after the header.
        val attributeStart = bin.u16(start + 8)
        val attributeSize = bin.u16(start + 10)
        val attributeCount = bin.u16(start + 12)
        // 20 bytes covers namespace, name, raw value and the typed value read below.
        require(attributeSize >= 20)

        val result = HashMap<String, Attribute>(attributeCount)
        for (i in 0 until attributeCount) {
            // For example, with attributeStart 20 and attributeSize 20, attribute 1 starts at
            // start + 40.
            val offset = start + attributeStart + i * attributeSize
            val name = strings[bin.u32(offset + 4)]
            // -1 means the attribute has no raw string.
            val rawValue = bin.u32(offset + 8)
            // Within the typed value, the data type byte follows a 2-byte size and a reserved
            // byte.
            val dataType = bin.u8(offset + 15)
            val data = bin.u32(offset + 16)
            val number =
                if (dataType == TYPE_INT_DEC || dataType == TYPE_INT_HEX) data else null

            // Branch order matters: a reference wins over everything, and raw text wins over the
            // typed string, boolean and number.
            result[name] = when {
                dataType == TYPE_REFERENCE -> Attribute(reference = data)
                rawValue != -1 -> Attribute(text = strings[rawValue], number = number)
                dataType == TYPE_STRING -> Attribute(text = strings[data])
                dataType == TYPE_INT_BOOLEAN -> Attribute(flag = data != 0)
                else -> Attribute(number = number)
            }
        }
        return result
    }

    /**
     * Little-endian reader whose every access is bounds-checked with require, so bad offsets throw
     * rather than read stray data.
     */
    private class Bin(
        private val bytes: ByteArray,
    ) {
        val size: Int get() = bytes.size

        fun u8(at: Int): Int {
            require(at >= 0 && at < bytes.size)
            // The mask turns Kotlin's signed byte into 0..255.
            return bytes[at].toInt() and 0xFF
        }

        fun u16(at: Int): Int {
            require(at >= 0 && at + 2 <= bytes.size)
            return u8(at) or (u8(at + 1) shl 8)
        }

        /**
         * Bytes at or above 0x80 in the top position yield a negative Int.
         */
        fun u32(at: Int): Int {
            require(at >= 0 && at + 4 <= bytes.size)
            return u8(at) or
                (u8(at + 1) shl 8) or
                (u8(at + 2) shl 16) or
                (u8(at + 3) shl 24)
        }

        fun utf8(at: Int, length: Int): String {
            require(at >= 0 && length >= 0 && at + length <= bytes.size)
            return String(bytes, at, length, Charsets.UTF_8)
        }

        /**
         * length counts UTF-16 code units, two bytes each.
         */
        fun utf16(at: Int, length: Int): String {
            require(at >= 0 && length >= 0 && at + length * 2 <= bytes.size)
            return String(bytes, at, length * 2, Charsets.UTF_16LE)
        }
    }
}
