/*
 * Answers PackageManager-style component lookups for an APK file that is not installed. The
 * constructor parses the archive once for its component lists and reads intent filters from the
 * manifest through ApkManifest. It pairs each component with the filters stored under its kind and
 * class name. find, query, provider and providers then check the caller's flags against these
 * stored lists. They return copies stamped with packageName and an ApplicationInfo built from the
 * application callback. query mimics intent resolution and orders its results with ORDER.
 */
package dev.zenvotia

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources

/**
 * Component lookups over an APK archive that is not installed: its declared
 * activities, receivers, services and providers, together with the intent
 * filters read from its manifest.
 */
internal class ArchiveComponents(
    pm: PackageManager,
    /** The archive's path; null when there is none to read. */
    path: String?,
    resources: Resources?,
    /** Reported as each component's `packageName`. */
    private val packageName: String,
    /**
     * Supplies the archive's application for the given flags. It is only
     * called once a component actually answers.
     */
    private val application: (flags: Int) -> ApplicationInfo,
) {
    /**
     * Each list follows the archive's declaration order; receivers use ActivityInfo, as
     * PackageInfo does.
     */
    val activities: List<Declared<ActivityInfo>>
    val receivers: List<Declared<ActivityInfo>>
    val services: List<Declared<ServiceInfo>>
    val providers: List<Declared<ProviderInfo>>

    init {
        // A package that fails to parse simply offers nothing.
        val packageInfo: PackageInfo? =
            path?.let {
                // Exceptions while parsing become null here, and getPackageArchiveInfo itself
                // returns null for an archive it cannot parse; both leave every list empty.
                runCatching {
                    // Meta-data is always read here so that answer can keep it or drop it per the
                    // caller's flags.
                    pm.getPackageArchiveInfo(it, PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_RECEIVERS or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_PROVIDERS or
                        PackageManager.GET_META_DATA)
                }.getOrNull()
            }

        // Intent filters by component kind and name, read from the manifest;
        // a manifest that cannot be read contributes none.
        val filters = path?.let { ApkManifest.componentFilters(it, resources, useRoundIcon(pm)) }.orEmpty()

        // A null array gives an empty list. A component with no filters recorded under its kind
        // and class name gets an empty filter list, so find can still return it but query never
        // does.
        fun <T : ComponentInfo> Array<T>?.declared(kind: ApkManifest.Kind): List<Declared<T>> =
            this?.map { Declared(it, filters[kind]?.get(it.name).orEmpty()) }.orEmpty()

        activities = packageInfo?.activities.declared(ApkManifest.Kind.ACTIVITY)
        receivers = packageInfo?.receivers.declared(ApkManifest.Kind.RECEIVER)
        services = packageInfo?.services.declared(ApkManifest.Kind.SERVICE)
        providers = packageInfo?.providers.declared(ApkManifest.Kind.PROVIDER)
    }

    /** One declared component and the filters it receives intents through. */
    internal class Declared<T : ComponentInfo>(
        val info: T,
        val filters: List<ApkManifest.DeclaredFilter>,
    )

    /** One component by class name, answered only when it is listed under [flags]. */
    fun <T : ComponentInfo> find(
        list: List<Declared<T>>,
        name: ComponentName?,
        flags: Int,
    ): T? {
        /**
         * Only names in this archive's package can match; a null name answers null.
         */
        if (name == null || name.packageName != packageName) return null
        /**
         * The first entry with that class name decides; a disabled one is skipped unless
         * MATCH_DISABLED_COMPONENTS is set.
         */
        val declared = list.firstOrNull { it.info.name == name.className && it.info.listed(flags) }
        /**
         * application is invoked only here, after a component has matched.
         */
        return declared?.info?.answer(flags, application(flags))
    }

    /** The components whose filters answer [intent], as resolve or query results. */
    fun <T : ComponentInfo> query(
        list: List<Declared<T>>,
        intent: Intent,
        flags: Int,
    ): List<ResolveInfo> {
        // An explicit component bypasses filters and yields zero or one result, whose priority and
        // match fields keep their defaults.
        intent.component?.let { named ->
            return listOfNotNull(find(list, named, flags)?.resolved())
        }
        // With MATCH_DEFAULT_ONLY only filters in the DEFAULT category answer.
        val defaultOnly = flags and PackageManager.MATCH_DEFAULT_ONLY != 0
        // Built at most once, and only when a component answers.
        val application = lazy(LazyThreadSafetyMode.NONE) { this.application(flags) }
        // Each listed component answers through its first matching filter.
        return list
            .filter { it.info.listed(flags) }
            .mapNotNull { declared ->
                declared.filters.firstNotNullOfOrNull { filter ->
                    val match = filter.filter.match(
                        intent.action, intent.type, intent.scheme,
                        intent.data, intent.categories, TAG,
                    )
                    // IntentFilter.match returns a negative code on mismatch. For example, with
                    // MATCH_DEFAULT_ONLY a filter that matches the action but lacks DEFAULT is
                    // skipped, and the component's next filter is tried.
                    if (match < 0 || (defaultOnly && !filter.filter.hasCategory(Intent.CATEGORY_DEFAULT))) {
                        return@firstNotNullOfOrNull null
                    }
                    // Each answering component gets its own copy, all built from the single lazily
                    // created ApplicationInfo.
                    declared.info
                        .answer(flags, application.value)
                        .resolved()
                        .apply {
                            // priority, match and isDefault come from the winning filter, and
                            // ORDER ranks results by them.
                            priority = filter.filter.priority
                            this.match = match
                            isDefault = filter.filter.hasCategory(Intent.CATEGORY_DEFAULT)
                            if (flags and PackageManager.GET_RESOLVED_FILTER != 0) {
                                // A copy is handed out, not the stored filter.
                                this.filter = IntentFilter(filter.filter)
                            }
                            // The filter's own label and icon are carried on the result.
                            labelRes = filter.labelRes
                            nonLocalizedLabel = filter.nonLocalizedLabel
                            icon = filter.icon
                        }
                }
            }
            .sortedWith(ORDER)
    }

    /** The provider serving [authority], if the apk declares it. */
    fun provider(authority: String?, flags: Int): ProviderInfo? =
        providers
            .firstOrNull {
                // The authority attribute may list several names separated by ';', so
                // "a.one;a.two" answers for "a.two". A null authority never matches, because split
                // yields only non-null strings.
                it.info.listed(flags) &&
                    it.info.authority?.split(';')?.contains(authority) == true
            }
            ?.let { it.info.answer(flags, application(flags)) }

    /** Every listable provider, optionally narrowed to one process. */
    fun providers(processName: String?, flags: Int): List<ProviderInfo> {
        // A null processName keeps every listed provider.
        val matching = providers.filter {
            it.info.listed(flags) && (processName == null || it.info.processName == processName)
        }
        // Returning early means application is never called when nothing matches.
        if (matching.isEmpty()) return emptyList()
        // Built once and shared; answer copies it for each provider.
        val application = this.application(flags)
        return matching.map { it.info.answer(flags, application) }
    }

    /**
     * A copy of the declared component, owned by [packageName] and a copy of
     * [application]; its meta-data is kept only with GET_META_DATA.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : ComponentInfo> T.answer(flags: Int, application: ApplicationInfo): T =
        when (this) {
            is ActivityInfo -> ActivityInfo(this)
            is ServiceInfo -> ServiceInfo(this)
            is ProviderInfo -> ProviderInfo(this)
            else -> error("unexpected component ${javaClass}")
        }.also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo(application)
            // Meta-data is dropped from the copy only; the stored component keeps it.
            if (flags and PackageManager.GET_META_DATA == 0) it.metaData = null
        } as T

    /**
     * Exactly one of the three fields is set, matching the component's runtime type.
     */
    private fun ComponentInfo.resolved(): ResolveInfo = ResolveInfo().also {
        when (this) {
            is ActivityInfo -> it.activityInfo = this
            is ServiceInfo -> it.serviceInfo = this
            is ProviderInfo -> it.providerInfo = this
        }
    }

    companion object {
        /**
         * Passed to IntentFilter.match as its log tag.
         */
        private const val TAG = "ArchiveComponents"

        /** config_useRoundIcon as the "android" package's resources state it; false if unreadable. */
        private fun useRoundIcon(pm: PackageManager): Boolean = runCatching {
            // A failure to load the "android" resources ends in runCatching and yields false.
            val android = pm.getResourcesForApplication("android")
            // getIdentifier returns 0 when no such resource exists, and that case counts as false.
            val rid = android.getIdentifier("config_useRoundIcon", "bool", "android")
            rid != 0 && android.getBoolean(rid)
        }.getOrDefault(false)

        /**
         * A disabled component is listed only when the caller passes MATCH_DISABLED_COMPONENTS.
         */
        private fun ComponentInfo.listed(flags: Int): Boolean =
            isEnabled || flags and PackageManager.MATCH_DISABLED_COMPONENTS != 0

        /**
         * ORDER uses this to reach the package and application of whichever component a result
         * holds.
         */
        private fun ResolveInfo.component(): ComponentInfo? = activityInfo ?: serviceInfo ?: providerInfo

        /**
         * Highest priority, preferred order, default match and match quality
         * first; then system applications first, then by package name.
         */
        @JvmField
        val ORDER: Comparator<ResolveInfo> = compareByDescending<ResolveInfo> { it.priority }
            .thenByDescending { it.preferredOrder }
            .thenByDescending { it.isDefault }
            .thenByDescending { it.match }
            .thenByDescending { (it.component()?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 }
            .thenBy { it.component()?.packageName.orEmpty() }

        /** Providers by descending initOrder. */
        @JvmField
        val INIT_ORDER: Comparator<ProviderInfo> = compareByDescending { it.initOrder }
    }
}
