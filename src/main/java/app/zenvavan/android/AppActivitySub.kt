/*
 * Fixed set of sub-selection values, with NONE first at ordinal 0.
 */
package app.zenvavan.android

enum class AppActivitySub { NONE, ADVANCED, GUIDE, AI, USAGE, LABELS, KNOWLEDGE, RECORDINGS, ORG, PERF }
