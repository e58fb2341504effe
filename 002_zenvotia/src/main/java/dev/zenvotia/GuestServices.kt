/*
 * Hosts a guest package's Service classes in this process. bind, start, stop and unbind check the
 * target on the calling thread and post the lifecycle work to the main looper, so it runs in call
 * order. obtain creates each class lazily by reflection and runs attach, onCreate and onBind once,
 * and that one binder serves every later connection. The maps, start ids and instance fields are
 * guarded by lock, which is never held while guest code runs. end removes an instance and its
 * bindings before calling onDestroy, so a second end of the same instance does nothing.
 */
package dev.zenvotia

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

// Runs a guest package's services inside this process: instances are created reflectively,
// attached to the given context and driven through their lifecycle on the main thread.
class GuestServices(
    private val context: Context,
    private val loader: ClassLoader,
    private val packageName: String,
    private val application: () -> Application?
) {
    /**
     * Every lifecycle call is posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Held only around map and field access; guest callbacks run outside it.
     */
    private val lock = Any()
    // One live instance per service class name.
    private val instances = HashMap<String, Instance>()
    // Connection to the service class it is bound to.
    private val bindings = HashMap<ServiceConnection, String>()
    // class -> "is a guest service", cached so the class is resolved only once
    private val usable = HashMap<String, Boolean>()
    /**
     * One counter for all classes, so the start ids one service sees can skip numbers, for example
     * 1 and 3 when another service received 2.
     */
    private var nextStartId = 1

    // Is this intent aimed at the guest's package?
    fun handles(intent: Intent): Boolean =
        intent.component?.packageName == packageName

    // bindService: the service is created and connected on the main thread, after this returns.
    fun bind(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val name = intent.component?.className ?: return false
        // The result is true before any instance exists; a later creation failure is only logged.
        if (!isService(name)) return false
        main.post {
            val instance = obtain(name) ?: return@post
            // add returns false for a connection already on the instance, so binding it twice
            // calls onServiceConnected only once.
            val attached = synchronized(lock) { instance.connections.add(connection).also { new -> if (new) bindings[connection] = name } }
            // If onBind returned null, the connection is recorded but never told it is connected.
            if (attached) instance.binder?.let {
                runCatching { connection.onServiceConnected(ComponentName(packageName, name), it) }.exceptionOrNull()
                    ?.let { ZenvotiaLog.e(TAG, "guest service $name not connected", it) }
            }
        }
        return true
    }

    // startService: each call gets the next startId.
    fun start(intent: Intent): ComponentName? {
        val name = intent.component?.className ?: return null
        if (!isService(name)) return null
        // Taken on the calling thread, so ids follow the order of the calls, not the order of the
        // posted work.
        val id = synchronized(lock) { nextStartId++ }
        // The service gets a copy of the intent taken here, so later edits by the caller do not
        // reach it; flags are always 0.
        val copy = Intent(intent)
        main.post {
            val instance = obtain(name) ?: return@post
            // Marked before onStartCommand, so unbinding the last connection no longer ends it; a
            // throw ends the instance even with connections left.
            instance.started = true
            runCatching {
                instance.service.onStartCommand(copy, 0, id)
            }.exceptionOrNull()?.let {
                ZenvotiaLog.e(TAG, "guest service $name did not start", it)
                end(instance)
            }
        }
        return ComponentName(packageName, name)
    }

    // stopService: only a running instance can be stopped.
    fun stop(intent: Intent): Boolean {
        val name = intent.component?.className ?: return false
        // Only an existing instance counts: a start whose posted creation has not yet run leaves
        // nothing here, and the result is false.
        val instance = synchronized(lock) { instances[name] } ?: return false
        // Bound connections are dropped with the instance without any onServiceDisconnected call.
        main.post { end(instance) }
        return true
    }

    // unbindService: a connection never bound here is not ours to unbind. The service ends
    // once it has no connections left and was never started.
    fun unbind(connection: ServiceConnection): Boolean {
        // The binding is removed at once, so a second unbind of the same connection returns false.
        val name = synchronized(lock) { bindings.remove(connection) } ?: return false
        main.post {
            val instance = synchronized(lock) { instances[name] } ?: return@post
            val last = synchronized(lock) { instance.connections.remove(connection); instance.connections.isEmpty() }
            // As on the framework, onUnbind comes once the last connection is gone.
            if (last) runCatching { instance.service.onUnbind(Intent().setClassName(packageName, name)) }.exceptionOrNull()
                ?.let { ZenvotiaLog.e(TAG, "guest service $name not unbound", it) }
            // Example: two connections, never started; the first unbind leaves one connection, and
            // the second leaves none and ends the instance.
            if (synchronized(lock) { instance.connections.isEmpty() && !instance.started }) end(instance)
        }
        return true
    }

    fun destroyAll() {
        // The snapshot lets end change the map during the loop; unlike the other calls, this one
        // runs end on the calling thread.
        val live = synchronized(lock) { instances.values.toList() }
        for (instance in live) end(instance)
    }

    // The live instance for a class, created and attached on first use; null for a
    // class that is not a usable service.
    private fun obtain(name: String): Instance? {
        // An instance that already exists is reused.
        synchronized(lock) { instances[name] }?.let { return it }
        if (!isService(name)) return null
        val service = runCatching {
            // Unlike isService, this loads the class with initialization, so its static
            // initializers run here.
            val created = Class.forName(name, true, loader).getDeclaredConstructor()
            @Suppress("DEPRECATION")
            created.isAccessible = true
            created.newInstance() as Service
        }.getOrElse {
            ZenvotiaLog.e(TAG, "guest service $name not instantiated", it)
            // Caching false makes later bind and start calls reject the class without another
            // attempt.
            remember(name, false); return null
        }
        val binder = runCatching {
            // The order matches the framework: context first, then onCreate, then onBind.
            attach(service, name)
            service.onCreate()
            service.onBind(Intent().setClassName(packageName, name))
        }.getOrElse {
            // a partial attach or boot must not leave a half-created service behind
            ZenvotiaLog.e(TAG, "guest service $name failed", it)
            remember(name, false)
            // Errors from this cleanup onDestroy are ignored.
            runCatching { service.onDestroy() }
            return null
        }
        ZenvotiaLog.i(TAG, "guest service: $packageName/$name")
        return Instance(name, service, binder).also { synchronized(lock) { instances[name] = it } }
    }

    private fun end(instance: Instance) {
        // A null result means the instance was already ended.
        if (synchronized(lock) { instances.remove(instance.name) } == null) return
        // The later unbind of any of these connections then returns false.
        synchronized(lock) { bindings.entries.removeAll { it.value == instance.name } }
        runCatching { instance.service.onDestroy() }.exceptionOrNull()
            ?.let { ZenvotiaLog.e(TAG, "guest service ${instance.name} not destroyed", it) }
    }

    // Gives the service its base context, class name and application, as the framework would.
    private fun attach(service: Service, name: String) {
        // attachBaseContext is protected on ContextWrapper, so reflection is the only way to call
        // it from here.
        val attachBaseContext = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
        attachBaseContext.isAccessible = true
        attachBaseContext.invoke(service, context)
        field(service, "mClassName", name)
        // With no application, mApplication stays unset.
        application()?.let { field(service, "mApplication", it) }
    }

    // Sets a field declared on the target's class or any superclass.
    private fun field(target: Any, name: String, value: Any) {
        // getDeclaredField sees only fields declared on that exact class, hence the walk up the
        // superclasses.
        var klass: Class<*>? = target.javaClass
        while (klass != null) {
            try {
                val f = klass.getDeclaredField(name)
                @Suppress("DEPRECATION")
                f.isAccessible = true
                f.set(target, value)
                return
            } catch (ignored: NoSuchFieldException) {
                klass = klass.superclass
            }
        }
        // Reached only when no class up to Object declares the field; obtain catches it as a
        // failed attach.
        throw NoSuchFieldException(name)
    }

    private fun isService(name: String): Boolean =
        synchronized(lock) { usable[name] } ?: runCatching {
            // Initialization is false, so this check runs no static code of the guest class.
            val klass = Class.forName(name, false, loader)
            Service::class.java.isAssignableFrom(klass) && klass.getDeclaredConstructor() != null
        }.getOrElse {
            ZenvotiaLog.e(TAG, "guest service $name is not a service", it)
            false
        }.also { remember(name, it) }

    private fun remember(name: String, result: Boolean) =
        synchronized(lock) { usable[name] = result }

    private class Instance(val name: String, val service: Service, val binder: IBinder?) {
        /**
         * Insertion order is kept, and a duplicate connection is refused.
         */
        val connections = LinkedHashSet<ServiceConnection>()
        var started = false
    }

    private companion object {
        const val TAG = "Zenvotia"
    }
}
