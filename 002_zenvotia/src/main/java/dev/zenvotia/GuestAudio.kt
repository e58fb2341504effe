/*
 * Finds AudioTrack objects in an object's instance fields, directly or one field deeper. When a
 * track's start threshold equals a buffer capacity that is not a multiple of 4 frames, it lowers
 * the threshold to the nearest lower multiple. adjust is the entry point. On the first call for a
 * class, scan finds field paths by reflection and caches them. Every call follows those paths on
 * the given instance and repairs each track found. follow and repair swallow all errors.
 */
package dev.zenvotia

import android.media.AudioTrack
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Aligns the start threshold of [AudioTrack]s reachable through a receiver's fields to a
 * multiple of 4 frames.
 *
 * Field paths to the tracks are found once per receiver class and cached.
 */
object GuestAudio {
    private const val TAG = "Zenvotia"
    /**
     * Combined with the check in scan, this finds tracks at depth 1 (receiver.track) and depth 2
     * (receiver.x.track), but no deeper.
     */
    private const val MAX_DEPTH = 2

    /**
     * Empty lists are cached too, so a class holding no tracks is scanned only once.
     */
    private val paths = ConcurrentHashMap<Class<*>, List<List<Field>>>()

    @JvmStatic
    fun adjust(receiver: Any?) {
        if (receiver == null) return
        val c = receiver.javaClass

        var list = paths[c]
        if (list == null) {
            list = scan(c)
            // Two threads may both scan the same class; putIfAbsent keeps the first result and the
            // other thread uses its own equal list.
            paths.putIfAbsent(c, list)
        }

        if (list.isEmpty()) return

        for (path in list) {
            // A null link along the path, or a value that is not a track, skips that path.
            val track = follow(receiver, path) as? AudioTrack ?: continue
            repair(track)
        }
    }

    private fun repair(track: AudioTrack) {
        try {
            if (track.state != AudioTrack.STATE_INITIALIZED) return

            val capacity = track.bufferCapacityInFrames
            // Without this guard a capacity of 3 would be rounded down to a threshold of 0.
            if (capacity <= 4) return
            if (capacity % 4 == 0) return

            val start = track.startThresholdInFrames
            // Only the threshold left at full capacity is changed; a threshold set to anything
            // else is kept.
            if (start != capacity) return

            // For example, capacity 1023 gives 1023 - 3 = 1020, and capacity 5 gives 4.
            val adjusted = capacity - (capacity % 4)
            // The track returns its actual threshold, which is logged as new and may differ from
            // adjusted.
            val result = track.setStartThresholdInFrames(adjusted)

            ZenvotiaLog.i(
                TAG,
                "audio: adjusted start threshold " +
                    "capacity=${capacity} old=${start} new=${result} " +
                    "reason=4-frame-alignment"
            )
        } catch (_: Throwable) {
        }
    }

    private fun scan(type: Class<*>): List<List<Field>> {
        val out = ArrayList<List<Field>>()
        scan(type, ArrayList(), out)
        return out
    }

    private fun scan(
        type: Class<*>?,
        path: MutableList<Field>,
        out: MutableList<List<Field>>
    ) {
        var c = type

        while (c != null) {
            val declared = try {
                c.declaredFields
            } catch (_: Throwable) {
                // A class whose fields cannot be read contributes none.
                emptyArray<Field>()
            }

            for (field in declared) {
                // Static fields are skipped because follow reads each field from an instance.
                if (Modifier.isStatic(field.modifiers)) {
                    continue
                }

                val valueType = field.type

                if (AudioTrack::class.java.isAssignableFrom(valueType)) {
                    // Made accessible during the scan so that follow can later read private
                    // fields.
                    field.isAccessible = true
                    path.add(field)
                    // Copied because path is mutated as the walk continues.
                    out.add(ArrayList(path))
                    path.removeAt(path.size - 1)
                    continue
                }

                // A field at path size 1 is not descended into, since it would only lead to depth
                // 3.
                if (path.size + 1 >= MAX_DEPTH) {
                    continue
                }

                // Platform and array types (names starting with "[") are not descended into. An
                // AudioTrack field is matched above, before this check.
                if (platform(valueType.name)) {
                    continue
                }

                field.isAccessible = true
                path.add(field)
                // Recurses on the field's declared type, so a track held under an Object-typed
                // field is not found.
                scan(valueType, path, out)
                path.removeAt(path.size - 1)
            }

            // Walking superclasses covers inherited fields.
            c = c.superclass
        }
    }

    private fun follow(receiver: Any, path: List<Field>): Any? {
        var value: Any? = receiver

        for (field in path) {
            value = try {
                field.get(value)
            } catch (_: Throwable) {
                null
            }

            if (value == null) {
                return null
            }
        }

        return value
    }

    private fun platform(name: String): Boolean {
        return name.startsWith("java.") ||
            name.startsWith("android.") ||
            name.startsWith("androidx.") ||
            name.startsWith("dalvik.") ||
            name.startsWith("kotlin.") ||
            name.startsWith("[")
    }
}
