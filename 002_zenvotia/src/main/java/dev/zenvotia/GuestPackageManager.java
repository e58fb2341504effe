/*
 * Wraps a platform PackageManager so that a guest app loaded from an archive file appears to be an
 * installed package running under the host's uid and data directory. Calls that name the guest
 * package are answered from the archive: its ApplicationInfo is merged with host identity fields,
 * and its components come from a lazily built ArchiveComponents. Other calls go to the wrapped
 * manager, and guest components are added to results for intents that name no package. A fixed
 * list of package names is reported as not installed. When the host has all-files access,
 * permission checks for the guest or host always succeed. Signature checks that involve the guest
 * use the archive's own signatures, which are read on demand and cached.
 */
package dev.zenvotia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.ComponentInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.Signature;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import android.content.IntentSender;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.VerifierDeviceIdentity;
import android.os.Handler;
import android.os.storage.VolumeInfo;

/**
 * Delegating {@link PackageManager} that presents the loaded guest archive as an
 * installed application and resolves its components.
 */
final class GuestPackageManager extends PackageManager {
    /**
     * Package names that getApplicationInfo and getPackageInfo reject with NameNotFoundException
     * through isAbsentPackage. One entry is exempted when servicesFrameworkShown is true.
     */
    private static final String[] ABSENT_PACKAGES = new String[] {
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.gsf.login",
    };

    /**
     * Wrapped manager. Every call that is not about the guest falls through to it unchanged.
     */
    private final PackageManager base;
    /**
     * Guest ApplicationInfo, which may be null. When it is null, isArchivePackage never matches,
     * so all guest-specific branches are skipped, and components() is built with a null archive
     * path.
     */
    private final ApplicationInfo archive;
    private final String archivePath;
    private final Resources archiveResources;
    private final String nativeLibraryDir;
    /**
     * Path reported as nativeLibraryDir for the guest. The constructor derives it from the archive
     * manifest and falls back to the real nativeLibraryDir if that manifest can't be read.
     */
    private final String presentedNativeLibraryDir;
    private final String hostPackage;
    /**
     * When true, the one exempted entry of ABSENT_PACKAGES is reported through to the wrapped
     * manager instead of as missing.
     */
    private final boolean servicesFrameworkShown;
    /**
     * Manifest permission data read once by the constructor. Both arrays stay null when parsing
     * throws or yields no PackageInfo, and every user checks for null first.
     */
    private final String[] requestedPermissions;
    private final PermissionInfo[] declaredPermissions;
    /**
     * Built on the first components() call and published through this volatile field for
     * double-checked locking.
     */
    private volatile ArchiveComponents archiveComponents;
    /**
     * Filled by archiveSignatures only after a successful read. It stays null while reading fails
     * or yields no signatures, so later calls try again.
     */
    private volatile Signature[] archiveSignatureCache;

    /**
     * Parses the archive manifest once, with metadata and permissions flags, to fill the
     * permission arrays and the presented library path.
     */
    GuestPackageManager(PackageManager base, ApplicationInfo archive, String archivePath,
                        Resources archiveResources, String nativeLibraryDir,
                        String hostPackage, boolean servicesFrameworkShown) {
        this.base = base;
        this.servicesFrameworkShown = servicesFrameworkShown;
        this.archive = archive;
        this.archivePath = archivePath;
        this.archiveResources = archiveResources;
        this.nativeLibraryDir = nativeLibraryDir;
        this.hostPackage = hostPackage;
        String[] requested = null;
        PermissionInfo[] declared = null;
        String presentedLibraryDir = nativeLibraryDir;
        // Any runtime failure here leaves the defaults in place: null permission arrays and the
        // real native library directory.
        try {
            PackageInfo archiveInfo = base.getPackageArchiveInfo(
                archivePath,
                PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
            if (archiveInfo != null) {
                requested = archiveInfo.requestedPermissions;
                declared = archiveInfo.permissions;
                if (archiveInfo.packageName != null) {
                    // Example: package "p.q" with versionCode 7 gives "/data/app/p.q-7/lib/arm".
                    presentedLibraryDir = "/data/app/" + archiveInfo.packageName
                        + "-" + archiveInfo.versionCode + "/lib/arm";
                }
            }
        } catch (RuntimeException ignored) {
            // Manifest permissions are best-effort compatibility metadata.
        }
        requestedPermissions = requested;
        declaredPermissions = declared;
        presentedNativeLibraryDir = presentedLibraryDir;
    }

    /**
     * Exposes the presented path so other code can report the same native library directory as
     * merged and archiveApplicationInfo do.
     */
    String presentedLibraryDir() {
        return presentedNativeLibraryDir;
    }

    /**
     * Returns a copy of info, so the caller's object is never changed. A null info passes through
     * as null.
     */
    private ApplicationInfo merged(ApplicationInfo info, int flags) {
        if (info == null) {
            return null;
        }
        ApplicationInfo merged = new ApplicationInfo(info);
        if (archive != null) {
            // When info names the guest package, metadata is requested and the archive has some,
            // the archive metadata replaces the copy's.
            if (archive.packageName.equals(info.packageName)
                && (flags & PackageManager.GET_META_DATA) != 0 && archive.metaData != null) {
                merged.metaData = new Bundle(archive.metaData);
            }
            // Identity and display fields are swapped in only when info names the guest package,
            // so the label, icon and theme resolve against the archive resources.
            if (archive.packageName.equals(info.packageName)) {
                merged.labelRes = archive.labelRes;
                merged.nonLocalizedLabel = archive.nonLocalizedLabel;
                merged.icon = archive.icon;
                merged.logo = archive.logo;
                merged.banner = archive.banner;
                merged.descriptionRes = archive.descriptionRes;
                merged.theme = archive.theme;
                merged.sourceDir = archivePath;
                merged.publicSourceDir = archivePath;
                if (presentedNativeLibraryDir != null) {
                    merged.nativeLibraryDir = presentedNativeLibraryDir;
                }
            }
        }
        return merged;
    }

    /**
     * Plain linear scan. A null packageName never matches, because the literal's equals(null) is
     * false.
     */
    boolean isAbsentPackage(String packageName) {
        if (servicesFrameworkShown && GuestServicesFramework.PACKAGE.equals(packageName)) {
            return false;
        }
        for (String absent : ABSENT_PACKAGES) {
            if (absent.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only explicit intents can match here. A null intent or a missing component yields null, and
     * resolveActivity then goes on to its other cases.
     */
    private ActivityInfo explicitArchiveActivity(Intent intent, int flags) {
        if (intent == null) return null;
        ComponentName component = intent.getComponent();
        return component == null ? null
            : components().find(components().getActivities(), component, flags);
    }

    /**
     * Falls back to the host package when there is no archive, so ArchiveComponents always
     * receives a package name.
     */
    private String guestPackage() {
        return archive != null ? archive.packageName : hostPackage;
    }

    /**
     * Double-checked lazy creation. Reading the volatile field into a local lets the common path
     * skip the lock. The second read inside the lock stops two threads from each building an
     * instance.
     */
    private ArchiveComponents components() {
        ArchiveComponents current = archiveComponents;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            current = archiveComponents;
            if (current == null) {
                // componentApplication is handed over as a callback, so ArchiveComponents can
                // build the ApplicationInfo it attaches to guest components.
                current = archiveComponents = new ArchiveComponents(base,
                    archive != null ? archivePath : null, archiveResources,
                    guestPackage(), this::componentApplication);
            }
        }
        return current;
    }

    /**
     * An explicit component's package takes precedence over intent.getPackage(). Example:
     * component "p.q/.A" with package "x" still counts as targeting the guest "p.q".
     */
    private boolean targetsArchive(Intent intent) {
        ComponentName component = intent.getComponent();
        return isArchivePackage(component != null
            ? component.getPackageName() : intent.getPackage());
    }

    /**
     * True only for fully implicit intents. Only these get guest components merged into installed
     * results.
     */
    private static boolean namesNoPackage(Intent intent) {
        return intent.getComponent() == null && intent.getPackage() == null;
    }

    /**
     * Returns answers unchanged, possibly null, when the archive list is empty. Otherwise it
     * builds a new list sorted with ArchiveComponents.ORDER. Example: two installed matches and
     * one guest match give a new three-element sorted list.
     */
    private static List<ResolveInfo> withArchive(List<ResolveInfo> answers,
                                                 List<ResolveInfo> archive) {
        if (archive.isEmpty()) {
            return answers;
        }
        List<ResolveInfo> combined = new ArrayList<>();
        if (answers != null) {
            combined.addAll(answers);
        }
        combined.addAll(archive);
        // Keep the merged order deterministic.
        combined.sort(ArchiveComponents.ORDER);
        return combined;
    }

    private boolean isArchivePackage(String packageName) {
        return archive != null && packageName != null && packageName.equals(archive.packageName);
    }

    /**
     * Throws NameNotFoundException when the host lookup fails; componentApplication catches it.
     */
    private ApplicationInfo archiveApplicationInfo(int flags)
        throws NameNotFoundException {
        ApplicationInfo info = new ApplicationInfo(archive);
        ApplicationInfo hostInfo = base.getApplicationInfo(hostPackage, flags);
        // Present the guest as non-debuggable, running under the host's uid and data.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // The guest is given the host's uid and data directory because it runs inside the host
        // process. Source paths point at the archive file.
        info.uid = hostInfo.uid;
        info.dataDir = hostInfo.dataDir;
        info.sourceDir = archivePath;
        info.publicSourceDir = archivePath;
        if (presentedNativeLibraryDir != null) {
            info.nativeLibraryDir = presentedNativeLibraryDir;
        }
        // Strips the archive metadata unless it was requested, matching what the platform returns
        // without GET_META_DATA.
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    /**
     * Only the GET_META_DATA bit is forwarded to the host lookup. If the host can't be found, it
     * falls back to a merged copy of the archive info.
     */
    private ApplicationInfo componentApplication(int flags) {
        try {
            return archiveApplicationInfo(flags & PackageManager.GET_META_DATA);
        } catch (NameNotFoundException ignored) {
            return merged(archive, flags);
        }
    }

    /**
     * Returns a copy, so callers can't change the cached declared entries. Metadata is kept only
     * when GET_META_DATA is set.
     */
    private static PermissionInfo permissionInfo(PermissionInfo source, int flags) {
        PermissionInfo copy = new PermissionInfo(source);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            copy.metaData = null;
        }
        return copy;
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags)
        throws NameNotFoundException {
        // The absent-package check runs first, so a listed name throws before any other lookup.
        if (isAbsentPackage(packageName)) {
            throw new NameNotFoundException(packageName + " is not installed");
        }
        if (isArchivePackage(packageName)) {
            return archiveApplicationInfo(flags);
        }
        return merged(base.getApplicationInfo(packageName, flags), flags);
    }

    /**
     * For the guest, this starts from the host's PackageInfo, so fields not overwritten below keep
     * the host's values. It then overlays the guest's name, application info and manifest data.
     */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags)
        throws NameNotFoundException {
        if (isAbsentPackage(packageName)) {
            throw new NameNotFoundException(packageName + " is not installed");
        }
        if (isArchivePackage(packageName)) {
            PackageInfo hostInfo = base.getPackageInfo(hostPackage, flags);
            hostInfo.packageName = packageName;
            hostInfo.applicationInfo = archiveApplicationInfo(flags);
            PackageInfo archiveInfo = null;
            try {
                // The archive is parsed again here with the caller's flags, so component and
                // signature arrays reflect what was asked for.
                archiveInfo = base.getPackageArchiveInfo(archivePath, flags);
            } catch (RuntimeException ignored) {
                // Manifest parsing is compatibility metadata only; the host
                // identity remains valid.
            }
            if (archiveInfo != null) {
                hostInfo.versionCode = archiveInfo.versionCode;
                hostInfo.versionName = archiveInfo.versionName;
                if ((flags & PackageManager.GET_SIGNATURES) != 0
                    && archiveInfo.signatures != null) {
                    hostInfo.signatures = archiveInfo.signatures;
                }
                if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0
                    && archiveInfo.signingInfo != null) {
                    hostInfo.signingInfo = archiveInfo.signingInfo;
                }
                // Each component array is replaced only when its GET_ flag is set. When a flag is
                // clear, the host's array from hostInfo stays in place and is rewired by the loop
                // below.
                if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
                    hostInfo.activities = archiveInfo.activities;
                }
                if ((flags & PackageManager.GET_RECEIVERS) != 0) {
                    hostInfo.receivers = archiveInfo.receivers;
                }
                if ((flags & PackageManager.GET_SERVICES) != 0) {
                    hostInfo.services = archiveInfo.services;
                }
                if ((flags & PackageManager.GET_PROVIDERS) != 0) {
                    hostInfo.providers = archiveInfo.providers;
                }
                if ((flags & PackageManager.GET_PERMISSIONS) != 0) {
                    hostInfo.permissions = archiveInfo.permissions;
                }
                // Every listed component is pointed at the presented ApplicationInfo, so each one
                // reports the host uid and the archive paths.
                ComponentInfo[][] componentGroups = {
                    hostInfo.activities, hostInfo.receivers,
                    hostInfo.services, hostInfo.providers};
                for (ComponentInfo[] components : componentGroups) {
                    if (components != null) {
                        for (ComponentInfo component : components) {
                            component.applicationInfo = hostInfo.applicationInfo;
                        }
                    }
                }
            }
            // Requested permissions come from the constructor's parse. They are cloned so callers
            // can't change the field, and grant state is checked against the host package, under
            // whose uid the guest runs.
            if (requestedPermissions != null) {
                hostInfo.requestedPermissions = requestedPermissions.clone();
                hostInfo.requestedPermissionsFlags =
                    grantedFlags(requestedPermissions, hostPackage);
            }
            return hostInfo;
        }
        // Non-guest packages: only the application info is replaced, by a merged copy.
        PackageInfo info = base.getPackageInfo(packageName, flags);
        if (info != null && archive != null) {
            info.applicationInfo = merged(info.applicationInfo, flags);
        }
        if (info != null && requestedPermissions != null && isArchivePackage(packageName)) {
            info.requestedPermissions = requestedPermissions.clone();
            info.requestedPermissionsFlags = grantedFlags(requestedPermissions, hostPackage);
        }
        return info;
    }

    /**
     * Builds a flag per permission in the same order. It calls base.checkPermission directly, so
     * the all-files shortcut in this class's checkPermission does not apply. Example: ["A","B"]
     * with only B granted gives [0, REQUESTED_PERMISSION_GRANTED].
     */
    private int[] grantedFlags(String[] permissions, String targetPackage) {
        int[] flags = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (base.checkPermission(permissions[i], targetPackage)
                    == PackageManager.PERMISSION_GRANTED) {
                flags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        return flags;
    }

    @Override public void addPackageToPreferred(String packageName) {
        base.addPackageToPreferred(packageName);
    }
    @Override public boolean addPermission(PermissionInfo info) {
        return base.addPermission(info);
    }
    @Override public boolean addPermissionAsync(PermissionInfo info) {
        return base.addPermissionAsync(info);
    }
    @Override public void addPreferredActivity(IntentFilter filter, int match,
        ComponentName[] set, ComponentName activity) {
        base.addPreferredActivity(filter, match, set, activity);
    }
    @Override public boolean canRequestPackageInstalls() {
        return base.canRequestPackageInstalls();
    }
    @Override public String[] canonicalToCurrentPackageNames(String[] packageNames) {
        return base.canonicalToCurrentPackageNames(packageNames);
    }
    @Override public int checkPermission(String permName, String packageName) {
        // Grants any permission name at all, not only storage permissions, when holdsLegacyStorage
        // is true.
        if (holdsLegacyStorage(packageName)) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return base.checkPermission(permName, packageName);
    }

    /**
     * True when the package is the guest or the host and the host has all-files access.
     */
    private boolean holdsLegacyStorage(String packageName) {
        // Any package other than the guest or the host is never granted this way.
        if (!isArchivePackage(packageName) && !hostPackage.equals(packageName)) {
            return false;
        }
        // Environment.isExternalStorageManager reports on the calling app itself, whichever of the
        // two names was passed.
        return Environment.isExternalStorageManager();
    }
    /**
     * Calls the wrapped manager's public method by reflection. Any reflective failure or
     * non-Boolean result gives false.
     */
    @Override public boolean shouldShowRequestPermissionRationale(String permName) {
        try {
            java.lang.reflect.Method method = PackageManager.class
                .getMethod("shouldShowRequestPermissionRationale", String.class);
            Object value = method.invoke(base, permName);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // An unavailable answer means no rationale is shown.
        }
        return false;
    }

    /**
     * Same reflective pattern. Failure or a non-String result gives null.
     */
    @Override public String getPermissionControllerPackageName() {
        try {
            java.lang.reflect.Method method = PackageManager.class
                .getMethod("getPermissionControllerPackageName");
            Object value = method.invoke(base);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unavailable on this runtime; report no controller package.
        }
        return null;
    }
    @Override public int checkSignatures(int uid1, int uid2) {
        return base.checkSignatures(uid1, uid2);
    }
    /**
     * Cases: neither side is the guest, so the wrapped manager decides; both are the guest, so
     * they match; otherwise the archive signatures are compared with the installed package's
     * signatures.
     */
    @Override public int checkSignatures(String packageName1, String packageName2) {
        boolean archive1 = isArchivePackage(packageName1);
        boolean archive2 = isArchivePackage(packageName2);
        if (!archive1 && !archive2) {
            return base.checkSignatures(packageName1, packageName2);
        }
        if (archive1 && archive2) {
            return PackageManager.SIGNATURE_MATCH;
        }
        Signature[] archiveSignatures = archiveSignatures();
        // Unreadable archive signatures make the guest count as an unknown package, not as a
        // mismatch.
        if (archiveSignatures == null) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        String installed = archive1 ? packageName2 : packageName1;
        PackageInfo installedInfo;
        try {
            installedInfo = base.getPackageInfo(installed, PackageManager.GET_SIGNATURES);
        } catch (NameNotFoundException ignored) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        if (installedInfo.signatures == null) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }
        // Equal lengths plus every archive signature found among the installed ones gives a match.
        // Example: archive {S1,S2} against installed {S2,S1} matches, while {S1} against {S1,S2}
        // fails here.
        if (installedInfo.signatures.length != archiveSignatures.length) {
            return PackageManager.SIGNATURE_NO_MATCH;
        }
        for (Signature archiveSignature : archiveSignatures) {
            boolean found = false;
            for (Signature installedSignature : installedInfo.signatures) {
                if (archiveSignature.equals(installedSignature)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return PackageManager.SIGNATURE_NO_MATCH;
            }
        }
        return PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Not synchronized: concurrent first calls may each parse the archive, and the last write
     * wins. A null signatures array leaves the cache null.
     */
    private Signature[] archiveSignatures() {
        Signature[] cached = archiveSignatureCache;
        if (cached != null) {
            return cached;
        }
        try {
            PackageInfo archiveInfo = base.getPackageArchiveInfo(
                archivePath, PackageManager.GET_SIGNATURES);
            if (archiveInfo != null) {
                archiveSignatureCache = archiveInfo.signatures;
            }
        } catch (RuntimeException ignored) {
            // Leave the cache as it is.
        }
        return archiveSignatureCache;
    }
    @Override public void clearInstantAppCookie() {
        base.clearInstantAppCookie();
    }
    @Override public void clearPackagePreferredActivities(String packageName) {
        base.clearPackagePreferredActivities(packageName);
    }
    @Override public String[] currentToCanonicalPackageNames(String[] packageNames) {
        return base.currentToCanonicalPackageNames(packageNames);
    }
    @Override public void extendVerificationTimeout(int id, int code, long millis) {
        base.extendVerificationTimeout(id, code, millis);
    }
    @Override public Drawable getActivityBanner(ComponentName component)
        throws NameNotFoundException {
        return base.getActivityBanner(component);
    }
    @Override public Drawable getActivityBanner(Intent intent)
        throws NameNotFoundException {
        return base.getActivityBanner(intent);
    }
    @Override public Drawable getActivityIcon(ComponentName component)
        throws NameNotFoundException {
        return base.getActivityIcon(component);
    }
    @Override public Drawable getActivityIcon(Intent intent)
        throws NameNotFoundException {
        return base.getActivityIcon(intent);
    }
    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags)
        throws NameNotFoundException {
        // Guest activities are looked up first. Only when none matches does the call go to the
        // wrapped manager, which may throw NameNotFoundException.
        ActivityInfo activity = components().find(
            components().getActivities(), component, flags);
        if (activity != null) return activity;
        return base.getActivityInfo(component, flags);
    }
    @Override public Drawable getActivityLogo(ComponentName component)
        throws NameNotFoundException {
        return base.getActivityLogo(component);
    }
    @Override public Drawable getActivityLogo(Intent intent)
        throws NameNotFoundException {
        return base.getActivityLogo(intent);
    }
    @Override public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        return base.getAllPermissionGroups(flags);
    }
    @Override public Drawable getApplicationBanner(ApplicationInfo info) {
        return base.getApplicationBanner(info);
    }
    @Override public Drawable getApplicationBanner(String packageName)
        throws NameNotFoundException {
        return base.getApplicationBanner(packageName);
    }
    @Override public int getApplicationEnabledSetting(String packageName) {
        return base.getApplicationEnabledSetting(packageName);
    }
    @Override public Drawable getApplicationIcon(ApplicationInfo info) {
        return base.getApplicationIcon(info);
    }
    @Override public Drawable loadItemIcon(PackageItemInfo itemInfo,
                                           ApplicationInfo appInfo) {
        // Guest items take their icon from the archive resources. Other items, or guest items
        // without a loadable icon, go to the wrapped manager by reflection, and any failure falls
        // back to the default activity icon.
        if (itemInfo != null && isArchivePackage(itemInfo.packageName)) {
            Drawable icon = archiveItemIcon(itemInfo);
            if (icon != null) {
                return icon;
            }
        }
        try {
            java.lang.reflect.Method method = PackageManager.class
                .getMethod("loadItemIcon", PackageItemInfo.class, ApplicationInfo.class);
            Object value = method.invoke(base, itemInfo, appInfo);
            if (value instanceof Drawable) {
                return (Drawable) value;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to the default icon.
        }
        return base.getDefaultActivityIcon();
    }

    /**
     * Returns null when there are no archive resources, the item has no icon resource (0), or
     * loading throws, so the caller can fall through.
     */
    private Drawable archiveItemIcon(PackageItemInfo itemInfo) {
        Resources resources = archiveResources;
        if (resources == null || itemInfo.icon == 0) {
            return null;
        }
        try {
            return resources.getDrawable(itemInfo.icon, null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    @Override public Drawable getApplicationIcon(String packageName)
        throws NameNotFoundException {
        return base.getApplicationIcon(packageName);
    }
    @Override public CharSequence getApplicationLabel(ApplicationInfo info) {
        return base.getApplicationLabel(info);
    }
    @Override public Drawable getApplicationLogo(ApplicationInfo info) {
        return base.getApplicationLogo(info);
    }
    @Override public Drawable getApplicationLogo(String packageName)
        throws NameNotFoundException {
        return base.getApplicationLogo(packageName);
    }
    @Override public ChangedPackages getChangedPackages(int sequenceNumber) {
        return base.getChangedPackages(sequenceNumber);
    }
    @Override public int getComponentEnabledSetting(ComponentName component) {
        return base.getComponentEnabledSetting(component);
    }
    @Override public Drawable getDefaultActivityIcon() {
        return base.getDefaultActivityIcon();
    }
    @Override public Drawable getDrawable(String packageName, int resid,
                                          ApplicationInfo appInfo) {
        return base.getDrawable(packageName, resid, appInfo);
    }
    @Override public List<ApplicationInfo> getInstalledApplications(int flags) {
        return base.getInstalledApplications(flags);
    }
    @Override public List<PackageInfo> getInstalledPackages(int flags) {
        return base.getInstalledPackages(flags);
    }
    @Override public String getInstallerPackageName(String packageName) {
        // The guest reports no installer.
        return isArchivePackage(packageName)
            ? null : base.getInstallerPackageName(packageName);
    }
    @Override public byte[] getInstantAppCookie() {
        return base.getInstantAppCookie();
    }
    @Override public int getInstantAppCookieMaxBytes() {
        return base.getInstantAppCookieMaxBytes();
    }
    @Override public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags)
        throws NameNotFoundException {
        return base.getInstrumentationInfo(component, flags);
    }
    @Override public Intent getLaunchIntentForPackage(String packageName) {
        return base.getLaunchIntentForPackage(packageName);
    }
    @Override public Intent getLeanbackLaunchIntentForPackage(String packageName) {
        return base.getLeanbackLaunchIntentForPackage(packageName);
    }
    @Override public String getNameForUid(int uid) {
        return base.getNameForUid(uid);
    }
    @Override public int[] getPackageGids(String packageName)
        throws NameNotFoundException {
        return base.getPackageGids(packageName);
    }
    @Override public int[] getPackageGids(String packageName, int flags)
        throws NameNotFoundException {
        return base.getPackageGids(packageName, flags);
    }
    @Override public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags)
        throws NameNotFoundException {
        return base.getPackageInfo(versionedPackage, flags);
    }
    @Override public PackageInstaller getPackageInstaller() {
        return base.getPackageInstaller();
    }
    @Override public int getPackageUid(String packageName, int flags)
        throws NameNotFoundException {
        return base.getPackageUid(packageName, flags);
    }
    @Override public String[] getPackagesForUid(int uid) {
        return base.getPackagesForUid(uid);
    }
    @Override public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions,
                                                                     int flags) {
        return base.getPackagesHoldingPermissions(permissions, flags);
    }
    @Override public PermissionGroupInfo getPermissionGroupInfo(String groupName, int flags)
        throws NameNotFoundException {
        return base.getPermissionGroupInfo(groupName, flags);
    }
    @Override
    public PermissionInfo getPermissionInfo(String permName, int flags)
        throws NameNotFoundException {
        // The platform is asked first. Only when it throws NameNotFoundException are the archive's
        // declared permissions searched, and the original exception is rethrown if none of them
        // matches.
        try {
            return base.getPermissionInfo(permName, flags);
        } catch (NameNotFoundException e) {
            if (declaredPermissions != null) {
                for (PermissionInfo declared : declaredPermissions) {
                    if (declared.name.equals(permName)) {
                        return permissionInfo(declared, flags);
                    }
                }
            }
            throw e;
        }
    }
    @Override public int getPreferredActivities(List<IntentFilter> outFilters,
        List<ComponentName> outActivities, String packageName) {
        return base.getPreferredActivities(outFilters, outActivities, packageName);
    }
    @Override public List<PackageInfo> getPreferredPackages(int flags) {
        return base.getPreferredPackages(flags);
    }
    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags)
        throws NameNotFoundException {
        // Guest providers are tried before the wrapped manager, in the same way as
        // getActivityInfo.
        ProviderInfo provider = components().find(
            components().getProviders(), component, flags);
        if (provider != null) return provider;
        return base.getProviderInfo(component, flags);
    }
    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags)
        throws NameNotFoundException {
        // Guest receivers are tried before the wrapped manager.
        ActivityInfo receiver = components().find(
            components().getReceivers(), component, flags);
        if (receiver != null) return receiver;
        return base.getReceiverInfo(component, flags);
    }
    @Override public Resources getResourcesForActivity(ComponentName component)
        throws NameNotFoundException {
        // Explicit guest activities get the archive resources. Everything else goes to the wrapped
        // manager.
        Resources resources = archiveResources;
        if (resources != null && component != null
                && isArchivePackage(component.getPackageName())) {
            return resources;
        }
        return base.getResourcesForActivity(component);
    }
    @Override public Resources getResourcesForApplication(ApplicationInfo info)
        throws NameNotFoundException {
        Resources resources = archiveResources;
        if (resources != null && info != null) {
            // Match the guest by package name or by the archive's source path.
            if (isArchivePackage(info.packageName)) {
                return resources;
            }
            final String path = archivePath;
            // The path match also catches infos built by merged or archiveApplicationInfo, since
            // both set sourceDir and publicSourceDir to archivePath.
            if (path != null
                    && (path.equals(info.sourceDir) || path.equals(info.publicSourceDir))) {
                return resources;
            }
        }
        return base.getResourcesForApplication(info);
    }
    @Override public Resources getResourcesForApplication(String packageName)
        throws NameNotFoundException {
        Resources resources = archiveResources;
        // Only an exact guest package name selects the archive resources.
        if (resources != null && isArchivePackage(packageName)) {
            return resources;
        }
        return base.getResourcesForApplication(packageName);
    }
    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags)
        throws NameNotFoundException {
        // Guest services are tried before the wrapped manager.
        ServiceInfo service = components().find(
            components().getServices(), component, flags);
        if (service != null) return service;
        return base.getServiceInfo(component, flags);
    }
    @Override public List<SharedLibraryInfo> getSharedLibraries(int flags) {
        return base.getSharedLibraries(flags);
    }
    @Override public FeatureInfo[] getSystemAvailableFeatures() {
        return base.getSystemAvailableFeatures();
    }
    @Override public String[] getSystemSharedLibraryNames() {
        return base.getSystemSharedLibraryNames();
    }
    @Override public CharSequence getText(String packageName, int resid,
                                          ApplicationInfo appInfo) {
        return base.getText(packageName, resid, appInfo);
    }
    @Override public Drawable getUserBadgedDrawableForDensity(Drawable drawable,
        UserHandle user, Rect badgeLocation, int badgeDensity) {
        return base.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity);
    }
    @Override public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
        return base.getUserBadgedIcon(drawable, user);
    }
    @Override public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
        return base.getUserBadgedLabel(label, user);
    }
    @Override public XmlResourceParser getXml(String packageName, int resid,
                                              ApplicationInfo appInfo) {
        return base.getXml(packageName, resid, appInfo);
    }
    @Override public boolean hasSystemFeature(String featureName) {
        return base.hasSystemFeature(featureName);
    }
    @Override public boolean hasSystemFeature(String featureName, int version) {
        return base.hasSystemFeature(featureName, version);
    }
    @Override public boolean isInstantApp() {
        return base.isInstantApp();
    }
    @Override public boolean isInstantApp(String packageName) {
        return base.isInstantApp(packageName);
    }
    @Override public boolean isPermissionRevokedByPolicy(String permission, String packageName) {
        return base.isPermissionRevokedByPolicy(permission, packageName);
    }
    @Override public boolean isSafeMode() {
        return base.isSafeMode();
    }
    @Override
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
        // Three cases: targets the guest, so only guest receivers; names no package, so installed
        // and guest receivers merged and sorted; names another package, so installed receivers
        // only.
        if (targetsArchive(intent)) {
            return components().query(components().getReceivers(), intent, flags);
        }
        var installed = base.queryBroadcastReceivers(intent, flags);
        return namesNoPackage(intent) ? withArchive(installed,
            components().query(components().getReceivers(), intent, flags))
            : installed;
    }
    @Override public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> installed = base.queryContentProviders(processName, uid, flags);
        // Guest providers are added only when processName is null or uid is this process's uid.
        // Example: processName "x" with another uid returns the installed list alone.
        if (processName != null && uid != android.os.Process.myUid()) {
            // Guest providers are only added for this process's uid or an unnamed process.
            return installed;
        }
        // A null installed list with no guest providers is returned as is.
        List<ProviderInfo> archive = components().providers(processName, flags);
        if (archive.isEmpty()) {
            return installed;
        }
        List<ProviderInfo> combined = new ArrayList<>();
        if (installed != null) {
            combined.addAll(installed);
        }
        combined.addAll(archive);
        // Sort the merged providers by initialization order.
        combined.sort(ArchiveComponents.INIT_ORDER);
        return combined;
    }
    @Override public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return base.queryInstrumentation(targetPackage, flags);
    }
    @Override public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        // Unlike services and receivers, implicit activity queries are not merged with guest
        // activities; only guest-targeted intents reach ArchiveComponents.
        if (targetsArchive(intent)) {
            return components().query(components().getActivities(), intent, flags);
        }
        return base.queryIntentActivities(intent, flags);
    }
    @Override public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller,
        Intent[] specifics, Intent intent, int flags) {
        return base.queryIntentActivityOptions(caller, specifics, intent, flags);
    }
    @Override public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
        if (targetsArchive(intent)) {
            return components().query(components().getProviders(), intent, flags);
        }
        var installed = base.queryIntentContentProviders(intent, flags);
        return namesNoPackage(intent) ? withArchive(installed,
            components().query(components().getProviders(), intent, flags))
            : installed;
    }
    @Override public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        if (targetsArchive(intent)) {
            return components().query(components().getServices(), intent, flags);
        }
        var installed = base.queryIntentServices(intent, flags);
        return namesNoPackage(intent) ? withArchive(installed,
            components().query(components().getServices(), intent, flags))
            : installed;
    }
    @Override
    public List<PermissionInfo> queryPermissionsByGroup(String group, int flags)
        throws NameNotFoundException {
        // Collects platform permissions first, then adds guest-declared permissions of the same
        // group whose names are not already present, so platform entries win on duplicates.
        List<PermissionInfo> items = new ArrayList<>();
        NameNotFoundException remembered = null;
        try {
            List<PermissionInfo> installed = base.queryPermissionsByGroup(group, flags);
            if (installed != null) {
                items.addAll(installed);
            }
        } catch (NameNotFoundException e) {
            // The archive may still declare permissions in this group.
            remembered = e;
        }
        if (declaredPermissions != null) {
            for (PermissionInfo declared : declaredPermissions) {
                if (Objects.equals(declared.group, group)
                        && items.stream().noneMatch(item -> item.name.equals(declared.name))) {
                    items.add(permissionInfo(declared, flags));
                }
            }
        }
        // The platform's NameNotFoundException is rethrown only when the archive added nothing for
        // the group.
        if (remembered != null && items.isEmpty()) {
            throw remembered;
        }
        return items;
    }
    @Override public void removePackageFromPreferred(String packageName) {
        base.removePackageFromPreferred(packageName);
    }
    @Override public void removePermission(String permName) {
        base.removePermission(permName);
    }
    @Override public ResolveInfo resolveActivity(Intent intent, int flags) {
        // An explicit guest activity gets a ResolveInfo built here, marked as default.
        ActivityInfo archive = explicitArchiveActivity(intent, flags);
        if (archive != null) {
            ResolveInfo result = new ResolveInfo();
            result.activityInfo = archive;
            result.isDefault = true;
            return result;
        }
        if (targetsArchive(intent)) {
            List<ResolveInfo> answers = queryIntentActivities(intent, flags);
            // For guest-targeted intents, one answer wins outright. With several, the first is
            // chosen only if it differs from the second in priority or isDefault. Example: two
            // answers with equal priority and equal isDefault give null.
            if (answers.size() == 1) return answers.get(0);
            if (answers.size() > 1
                && (answers.get(0).priority != answers.get(1).priority
                    || answers.get(0).isDefault != answers.get(1).isDefault)) {
                return answers.get(0);
            }
            return null;
        }
        return base.resolveActivity(intent, flags);
    }
    @Override public ProviderInfo resolveContentProvider(String authority, int flags) {
        // Guest authorities take precedence over installed providers.
        ProviderInfo archive = components().provider(authority, flags);
        return archive != null ? archive : base.resolveContentProvider(authority, flags);
    }
    @Override public ResolveInfo resolveService(Intent intent, int flags) {
        // Guest-targeted service intents resolve to the first guest match, or null if there is
        // none.
        if (targetsArchive(intent)) {
            List<ResolveInfo> answers = components().query(
                components().getServices(), intent, flags);
            return answers.isEmpty() ? null : answers.get(0);
        }
        // A package-less intent with a guest match resolves to the first entry of the merged,
        // sorted list of installed and guest services. With no guest match, the wrapped manager
        // resolves it.
        if (namesNoPackage(intent)) {
            List<ResolveInfo> archive = components().query(
                components().getServices(), intent, flags);
            if (!archive.isEmpty()) {
                List<ResolveInfo> installed = base.queryIntentServices(intent, flags);
                return withArchive(installed, archive).get(0);
            }
        }
        return base.resolveService(intent, flags);
    }
    @Override public void setApplicationCategoryHint(String packageName, int categoryHint) {
        base.setApplicationCategoryHint(packageName, categoryHint);
    }
    @Override public void setApplicationEnabledSetting(String packageName,
                                                       int newState, int flags) {
        base.setApplicationEnabledSetting(packageName, newState, flags);
    }
    @Override public void setComponentEnabledSetting(ComponentName component,
                                                     int newState, int flags) {
        base.setComponentEnabledSetting(component, newState, flags);
    }
    @Override public void setInstallerPackageName(String targetPackage, String installerPackageName) {
        base.setInstallerPackageName(targetPackage, installerPackageName);
    }
    @Override public void updateInstantAppCookie(byte[] cookie) {
        base.updateInstantAppCookie(cookie);
    }
    @Override public void verifyPendingInstall(int id, int verificationCode) {
        base.verifyPendingInstall(id, verificationCode);
    }

    // Further members abstract in API 35, each handed to the wrapped manager.

    @Override
    public PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        return base.getPackageInfoAsUser(packageName, flags, userId);
    }

    @Override
    public Intent getCarLaunchIntentForPackage(String packageName) {
        return base.getCarLaunchIntentForPackage(packageName);
    }

    @Override
    public int getPackageUidAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        return base.getPackageUidAsUser(packageName, flags, userId);
    }

    @Override
    public int getPackageUidAsUser(String packageName, int userId) throws NameNotFoundException {
        return base.getPackageUidAsUser(packageName, userId);
    }

    @Override
    public boolean arePermissionsIndividuallyControlled() {
        return base.arePermissionsIndividuallyControlled();
    }

    @Override
    public boolean isWirelessConsentModeEnabled() {
        return base.isWirelessConsentModeEnabled();
    }

    @Override
    public ApplicationInfo getApplicationInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        return base.getApplicationInfoAsUser(packageName, flags, userId);
    }

    @Override
    public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return base.getInstalledPackagesAsUser(flags, userId);
    }

    @Override
    public void grantRuntimePermission(String permissionName, String packageName, UserHandle user) {
        base.grantRuntimePermission(permissionName, packageName, user);
    }

    @Override
    public void revokeRuntimePermission(String permissionName, String packageName, UserHandle user) {
        base.revokeRuntimePermission(permissionName, packageName, user);
    }

    @Override
    public int getPermissionFlags(String permissionName, String packageName, UserHandle user) {
        return base.getPermissionFlags(permissionName, packageName, user);
    }

    @Override
    public void updatePermissionFlags(String permissionName, String packageName, int flags, int flagValues, UserHandle user) {
        base.updatePermissionFlags(permissionName, packageName, flags, flagValues, user);
    }

    @Override
    public String[] getNamesForUids(int[] uids) {
        return base.getNamesForUids(uids);
    }

    @Override
    public int getUidForSharedUser(String sharedUserName) throws NameNotFoundException {
        return base.getUidForSharedUser(sharedUserName);
    }

    @Override
    public List<ApplicationInfo> getInstalledApplicationsAsUser(int flags, int userId) {
        return base.getInstalledApplicationsAsUser(flags, userId);
    }

    @Override
    public List<InstantAppInfo> getInstantApps() {
        return base.getInstantApps();
    }

    @Override
    public Drawable getInstantAppIcon(String packageName) {
        return base.getInstantAppIcon(packageName);
    }

    @Override
    public int getInstantAppCookieMaxSize() {
        return base.getInstantAppCookieMaxSize();
    }

    @Override
    public boolean setInstantAppCookie(byte[] cookie) {
        return base.setInstantAppCookie(cookie);
    }

    @Override
    public List<SharedLibraryInfo> getSharedLibrariesAsUser(int flags, int userId) {
        return base.getSharedLibrariesAsUser(flags, userId);
    }

    @Override
    public String getServicesSystemSharedLibraryPackageName() {
        return base.getServicesSystemSharedLibraryPackageName();
    }

    @Override
    public String getSharedSystemSharedLibraryPackageName() {
        return base.getSharedSystemSharedLibraryPackageName();
    }

    @Override
    public ResolveInfo resolveActivityAsUser(Intent intent, int flags, int userId) {
        return base.resolveActivityAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
        return base.queryIntentActivitiesAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent, int flags, int userId) {
        return base.queryBroadcastReceiversAsUser(intent, flags, userId);
    }

    @Override
    public ResolveInfo resolveServiceAsUser(Intent intent, int flags, int userId) {
        return base.resolveServiceAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentServicesAsUser(Intent intent, int flags, int userId) {
        return base.queryIntentServicesAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent intent, int flags, int userId) {
        return base.queryIntentContentProvidersAsUser(intent, flags, userId);
    }

    @Override
    public ProviderInfo resolveContentProviderAsUser(String authority, int flags, int userId) {
        return base.resolveContentProviderAsUser(authority, flags, userId);
    }

    @Override
    public Drawable getUserBadgeForDensity(UserHandle user, int density) {
        return base.getUserBadgeForDensity(user, density);
    }

    @Override
    public Drawable getUserBadgeForDensityNoBackground(UserHandle user, int density) {
        return base.getUserBadgeForDensityNoBackground(user, density);
    }

    @Override
    public Resources getResourcesForApplicationAsUser(String packageName, int userId) throws NameNotFoundException {
        return base.getResourcesForApplicationAsUser(packageName, userId);
    }

    @Override
    public int installExistingPackage(String packageName) throws NameNotFoundException {
        return base.installExistingPackage(packageName);
    }

    @Override
    public int installExistingPackage(String packageName, int installReason) throws NameNotFoundException {
        return base.installExistingPackage(packageName, installReason);
    }

    @Override
    public int installExistingPackageAsUser(String packageName, int userId) throws NameNotFoundException {
        return base.installExistingPackageAsUser(packageName, userId);
    }

    @Override
    public void verifyIntentFilter(int id, int verificationCode, List<String> failedDomains) {
        base.verifyIntentFilter(id, verificationCode, failedDomains);
    }

    @Override
    public int getIntentVerificationStatusAsUser(String packageName, int userId) {
        return base.getIntentVerificationStatusAsUser(packageName, userId);
    }

    @Override
    public boolean updateIntentVerificationStatusAsUser(String packageName, int status, int userId) {
        return base.updateIntentVerificationStatusAsUser(packageName, status, userId);
    }

    @Override
    public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String packageName) {
        return base.getIntentFilterVerifications(packageName);
    }

    @Override
    public List<IntentFilter> getAllIntentFilters(String packageName) {
        return base.getAllIntentFilters(packageName);
    }

    @Override
    public String getDefaultBrowserPackageNameAsUser(int userId) {
        return base.getDefaultBrowserPackageNameAsUser(userId);
    }

    @Override
    public boolean setDefaultBrowserPackageNameAsUser(String packageName, int userId) {
        return base.setDefaultBrowserPackageNameAsUser(packageName, userId);
    }

    @Override
    public void setUpdateAvailable(String packageName, boolean updateAvailable) {
        base.setUpdateAvailable(packageName, updateAvailable);
    }

    @Override
    public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        base.deletePackage(packageName, observer, flags);
    }

    @Override
    public void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags, int userId) {
        base.deletePackageAsUser(packageName, observer, flags, userId);
    }

    @Override
    public void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
        base.clearApplicationUserData(packageName, observer);
    }

    @Override
    public void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
        base.deleteApplicationCacheFiles(packageName, observer);
    }

    @Override
    public void deleteApplicationCacheFilesAsUser(String packageName, int userId, IPackageDataObserver observer) {
        base.deleteApplicationCacheFilesAsUser(packageName, userId, observer);
    }

    @Override
    public void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        base.freeStorageAndNotify(volumeUuid, freeStorageSize, observer);
    }

    @Override
    public void freeStorage(String volumeUuid, long freeStorageSize, IntentSender intentSender) {
        base.freeStorage(volumeUuid, freeStorageSize, intentSender);
    }

    @Override
    public void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer) {
        base.getPackageSizeInfoAsUser(packageName, userId, observer);
    }

    @Override
    public void replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        base.replacePreferredActivity(filter, match, set, activity);
    }

    @Override
    public ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
        return base.getHomeActivities(outActivities);
    }

    @Override
    public void flushPackageRestrictionsAsUser(int userId) {
        base.flushPackageRestrictionsAsUser(userId);
    }

    @Override
    public boolean setApplicationHiddenSettingAsUser(String packageName, boolean hidden, UserHandle user) {
        return base.setApplicationHiddenSettingAsUser(packageName, hidden, user);
    }

    @Override
    public boolean getApplicationHiddenSettingAsUser(String packageName, UserHandle user) {
        return base.getApplicationHiddenSettingAsUser(packageName, user);
    }

    @Override
    public void addOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        base.addOnPermissionsChangeListener(listener);
    }

    @Override
    public void removeOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        base.removeOnPermissionsChangeListener(listener);
    }

    @Override
    public KeySet getKeySetByAlias(String packageName, String alias) {
        return base.getKeySetByAlias(packageName, alias);
    }

    @Override
    public KeySet getSigningKeySet(String packageName) {
        return base.getSigningKeySet(packageName);
    }

    @Override
    public boolean isSignedBy(String packageName, KeySet keySet) {
        return base.isSignedBy(packageName, keySet);
    }

    @Override
    public boolean isSignedByExactly(String packageName, KeySet keySet) {
        return base.isSignedByExactly(packageName, keySet);
    }

    @Override
    public boolean isPackageSuspendedForUser(String packageName, int userId) {
        return base.isPackageSuspendedForUser(packageName, userId);
    }

    @Override
    public int getMoveStatus(int moveId) {
        return base.getMoveStatus(moveId);
    }

    @Override
    public void registerMoveCallback(MoveCallback callback, Handler handler) {
        base.registerMoveCallback(callback, handler);
    }

    @Override
    public void unregisterMoveCallback(MoveCallback callback) {
        base.unregisterMoveCallback(callback);
    }

    @Override
    public int movePackage(String packageName, VolumeInfo volume) {
        return base.movePackage(packageName, volume);
    }

    @Override
    public VolumeInfo getPackageCurrentVolume(ApplicationInfo appInfo) {
        return base.getPackageCurrentVolume(appInfo);
    }

    @Override
    public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo appInfo) {
        return base.getPackageCandidateVolumes(appInfo);
    }

    @Override
    public int movePrimaryStorage(VolumeInfo volume) {
        return base.movePrimaryStorage(volume);
    }

    @Override
    public VolumeInfo getPrimaryStorageCurrentVolume() {
        return base.getPrimaryStorageCurrentVolume();
    }

    @Override
    public List<VolumeInfo> getPrimaryStorageCandidateVolumes() {
        return base.getPrimaryStorageCandidateVolumes();
    }

    @Override
    public VerifierDeviceIdentity getVerifierDeviceIdentity() {
        return base.getVerifierDeviceIdentity();
    }

    @Override
    public boolean isUpgrade() {
        return base.isUpgrade();
    }

    @Override
    public void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId, int targetUserId, int flags) {
        base.addCrossProfileIntentFilter(filter, sourceUserId, targetUserId, flags);
    }

    @Override
    public void clearCrossProfileIntentFilters(int sourceUserId) {
        base.clearCrossProfileIntentFilters(sourceUserId);
    }

    @Override
    public Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
        return base.loadUnbadgedItemIcon(itemInfo, appInfo);
    }

    @Override
    public boolean isPackageAvailable(String packageName) {
        return base.isPackageAvailable(packageName);
    }

    @Override
    public int getInstallReason(String packageName, UserHandle user) {
        return base.getInstallReason(packageName, user);
    }

    @Override
    public ComponentName getInstantAppResolverSettingsComponent() {
        return base.getInstantAppResolverSettingsComponent();
    }

    @Override
    public ComponentName getInstantAppInstallerComponent() {
        return base.getInstantAppInstallerComponent();
    }

    @Override
    public String getInstantAppAndroidId(String packageName, UserHandle user) {
        return base.getInstantAppAndroidId(packageName, user);
    }

    @Override
    public void registerDexModule(String dexModulePath, DexModuleRegisterCallback callback) {
        base.registerDexModule(dexModulePath, callback);
    }
}
