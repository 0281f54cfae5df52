/*
 * Phone makers whose settings screens the setup guide describes in their own words; every other
 * maker gets the DEFAULT wording.
 */
package app.zenvavan.android.ui

enum class GuideBrand { SAMSUNG, XIAOMI, DEFAULT }
