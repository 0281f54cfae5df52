package app.zenvavan.android.engine

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.media.AudioManager
import android.os.Build
import android.os.Looper

/**
 * Builds a [Context] for the shell process by filling in the hidden
 * ActivityThread state through reflection.
 */
@SuppressLint("SoonBlockedPrivateApi", "PrivateApi", "DiscouragedPrivateApi")
object ShellEnv {

    /**
     * Shared across all calls and never cleared, so notes accumulate for the life of the process.
     */
    private val notes = mutableListOf<String>()

    private val activityThreadClass: Class<*> by lazy {
        Class.forName("android.app.ActivityThread")
    }

    private fun currentOrNewActivityThread(): Any {
        var instance = activityThreadClass
            .getDeclaredMethod("currentActivityThread")
            .invoke(null)
        if (instance != null) {
            notes.add("ActivityThread: reused existing")
            return instance
        }

        // The process may have no main looper yet.
        if (Looper.getMainLooper() == null) {
            // prepareMainLooper throws if a main looper already exists, hence the check.
            Looper.prepareMainLooper()
        }

        val ctor = activityThreadClass.getDeclaredConstructor()
        ctor.isAccessible = true
        instance = ctor.newInstance()

        // Sets the static current instance so that later currentActivityThread() calls return this
        // thread.
        activityThreadClass.getDeclaredField("sCurrentActivityThread").apply {
            isAccessible = true
            set(null, instance)
        }
        // Mark the new thread as the system thread.
        activityThreadClass.getDeclaredField("mSystemThread").apply {
            isAccessible = true
            setBoolean(instance, true)
        }
        notes.add("ActivityThread: created")
        // Non-null here, because newInstance either returns an instance or throws.
        return instance!!
    }

    /**
     * Install an empty [Application] whose base is [context] as the
     * thread's initial application.
     */
    private fun fillInitialApplication(thread: Any, context: Context) {
        val application = Application()
        // Application has no public way to set its base, so mBase is written directly.
        ContextWrapper::class.java.getDeclaredField("mBase").apply {
            isAccessible = true
            set(application, context)
        }
        activityThreadClass.getDeclaredField("mInitialApplication").apply {
            isAccessible = true
            set(thread, application)
        }
        notes.add("mInitialApplication: set to $SHELL_PACKAGE")
    }

    /**
     * Give the thread an AppBindData for the shell package, unless it
     * already has one.
     */
    private fun fillBoundApplication(thread: Any) {
        val field = activityThreadClass.getDeclaredField("mBoundApplication").apply { isAccessible = true }
        if (field.get(thread) != null) {
            notes.add("mBoundApplication: already set")
            return
        }
        val ctor = Class.forName("android.app.ActivityThread\$AppBindData")
        val bindData = ctor.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val appInfo = ApplicationInfo().apply { packageName = SHELL_PACKAGE }
        ctor.getDeclaredField("appInfo").apply { isAccessible = true }.set(bindData, appInfo)
        field.set(thread, bindData)
        notes.add("mBoundApplication: set to $SHELL_PACKAGE")
    }

    /**
     * Swallows any failure, records it in notes, and returns null. Callers must handle null and
     * carry on.
     */
    private fun <T> step(name: String, block: () -> T): T? =
        runCatching(block)
            .onFailure { notes.add("$name FAILED: $it") }
            .getOrNull()

    /**
     * An AudioManager built directly on [context] through its hidden
     * constructor, falling back to [Context.getSystemService].
     */
    fun audioManager(context: Context): AudioManager =
        step("AudioManager(ShellContext)") {
            AudioManager::class.java
                .getDeclaredConstructor(Context::class.java)
                .apply { isAccessible = true }
                .newInstance(context)
        }
            ?: context.getSystemService(AudioManager::class.java)

    /**
     * A [ShellContext] over [base], or over the activity thread's system
     * context when [base] is null. Failed steps are recorded in [notes].
     */
    fun create(base: Context?): Context {
        val thread = step("activity thread") { currentOrNewActivityThread() }
        // An explicit base always wins. Without one, the system context needs the thread, and with
        // no context at all creation fails.
        val system = base ?: step("system context") {
            activityThreadClass.getDeclaredMethod("getSystemContext").invoke(thread) as Context
        } ?: error("No base context available")
        val context = ShellContext(system)
        // These steps are skipped when the thread could not be obtained. Their failures are
        // recorded, not thrown.
        if (thread != null) {
            step("bound application") { fillBoundApplication(thread) }
            step("initial application") { fillInitialApplication(thread, context) }
        }
        return context
    }

    /**
     * Call a public method on [target], matched by name and argument count.
     */
    fun invokeHidden(target: Any, name: String, vararg args: Any?): Any? {
        // Only public methods, including inherited ones, are searched. Among overloads with the
        // same argument count, the first one returned is used.
        val method = target.javaClass.methods
            .firstOrNull { it.name == name && it.parameterCount == args.size }
            ?: throw NoSuchMethodException("${target.javaClass.name}.$name/${args.size}")
        try {
            return method.invoke(target, *args)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            // Unwraps the reflection wrapper so callers see the method's own exception.
            throw e.targetException
        }
    }

    /**
     * The phone's system on a chip: the SoC fields from Android 12 on, else the board platform
     * property; "unknown" when neither can be read.
     */
    fun soc(): String {
        if (Build.VERSION.SDK_INT >= 31 && Build.SOC_MODEL != Build.UNKNOWN) {
            return "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
        }
        return runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "ro.board.platform") as String
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: "unknown"
    }

    /**
     * Returns the live list itself, so it reflects later notes.
     */
    fun getNotes(): List<String> = notes

    const val SHELL_PACKAGE = "com.android.shell"
}
