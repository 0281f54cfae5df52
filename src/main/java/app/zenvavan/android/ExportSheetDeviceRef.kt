/*
 * Turns BridgeService.exportSheetDevice into a two-argument function by fixing the export words
 * and device-name table.
 */
package app.zenvavan.android

class ExportSheetDeviceRef(
    private val w: Exports.Words,
    private val deviceNames: LinkedHashMap<String, String>,
) : (String, String) -> String {
    override fun invoke(deviceId: String, system: String): String =
        BridgeService.exportSheetDevice(w, deviceNames, deviceId, system)
}
