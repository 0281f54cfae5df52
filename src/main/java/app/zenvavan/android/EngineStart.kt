package app.zenvavan.android

/**
 * How the engine got (or is getting) its start, for the bridge's status: nothing yet, waiting
 * for Wireless debugging to come on, through Wireless debugging, Shizuku or the root helper, an
 * engine that linked by itself (started from a computer, or one that outlived the app), or a
 * start that failed.
 */
enum class EngineStart { NONE, WAITING, WIRELESS, SHIZUKU, ROOT, OTHER, FAILED }
