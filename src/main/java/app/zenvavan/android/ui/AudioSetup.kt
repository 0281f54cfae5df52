/*
 * Pairs a setup step with an optional index and pair entry.
 */
package app.zenvavan.android.ui

internal data class AudioSetup(val step: SetupStep, val index: Int?, val pairEntry: PairEntry?)
