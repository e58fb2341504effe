/*
 * The host's part where Robolectric differs from a device: Robolectric answers every content
 * resolver's query itself, from providers it builds off its own class path. On a device a query
 * asks the resolver it is made on for the provider (acquireUnstableProvider(Context, String)) and
 * queries the transport that comes back. This shadow does that for a resolver the app makes;
 * Robolectric's own resolvers stay as Robolectric has them.
 */
package dev.zenvotia.start

import android.content.ContentResolver
import android.content.Context
import android.content.IContentProvider
import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class HostResolverShadow : ShadowContentResolver() {
    @RealObject
    private lateinit var resolver: ContentResolver

    @Implementation
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        query(uri, projection, selection, selectionArgs, sortOrder, null)

    @Implementation
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
        cancellationSignal: CancellationSignal?,
    ): Cursor? {
        if (resolver.javaClass.name.startsWith("android.")) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal)
        }
        val context = ContentResolver::class.java.getDeclaredField("mContext").apply { isAccessible = true }.get(resolver)
        val provider = ContentResolver::class.java.getDeclaredMethod("acquireUnstableProvider", Context::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(resolver, context, uri.authority) as IContentProvider? ?: return null
        return provider.query(
            resolver.attributionSource, uri, projection,
            ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null,
        )
    }
}
