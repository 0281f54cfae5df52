/*
 * Fixed set of five tab values, with ordinals HOME 0 through SETTINGS 4.
 */
package app.zenvavan.android

enum class AppActivityTab { HOME, DEVICES, PROXY, ACCOUNT, SETTINGS }
