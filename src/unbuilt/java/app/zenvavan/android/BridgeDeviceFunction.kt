/*
 * One Function1 serves two jobs, chosen by variant, and both public constructors reuse the private
 * constructor's slots. The service constructor stores its arguments in the slots of the same name.
 * The devices constructor puts rows, the action and the Compose states into owner, id, to, cause,
 * images and mode, and invoke casts them back from those same slots, so the two lists must stay in
 * step. Variant 0 expects a PushCancel argument and returns wakeIPhoneSend's result. Variant 1
 * expects a LazyListIntervalContent scope, adds the device list items to it, and returns Unit.
 */
package app.zenvavan.android

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.zenvavan.android.data.PushCancel
import app.zenvavan.android.ui.ActiveDeviceItem
import app.zenvavan.android.ui.DeviceItemContentType
import app.zenvavan.android.ui.ExportUiLambda
import app.zenvavan.android.ui.RemovedDeviceItem
import app.zenvavan.android.ui.devicesHeader
import app.zenvavan.android.ui.noDevicesItem
import app.zenvavan.android.ui.removedDevicesHeader
import app.zenvavan.protocol.SecureLambda
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

// Two jobs in one class, picked by `variant`: 0 sends a wake to the iPhone for a
// cancellable push, 1 lays out the devices list.
class BridgeDeviceFunction private constructor(
    private val variant: Int,
    private val owner: Any?,
    private val kind: String,
    private val id: Any?,
    private val to: Any?,
    private val hi: Boolean,
    private val cause: Any?,
    private val images: Any?,
    private val mode: Any?,
) : Function1<Any?, Any?> {

    constructor(
        service: BridgeService,
        kind: String,
        id: String,
        to: String,
        hi: Boolean,
        cause: String,
        images: List<String?>,
        mode: String,
    ) : this(
        0,
        service, kind, id, to, hi, cause, images, mode,
    )

    /**
     * Slot mapping: owner holds rows, id holds action, to holds headerIntState, cause holds
     * activeItemState, images holds removedIntState, and mode holds removedItemState. Changing
     * this order without changing the casts in invoke breaks variant 1.
     */
    constructor(
        rows: MutableState<*>,
        hi: Boolean,
        action: Function0<Unit>,
        headerIntState: ParcelableSnapshotMutableIntState,
        activeItemState: MutableState<*>,
        kind: String,
        removedItemState: MutableState<*>,
        removedIntState: ParcelableSnapshotMutableIntState,
    ) : this(
        1,
        rows, kind, action, headerIntState, hi,
        activeItemState, removedIntState, removedItemState,
    )

    /**
     * The argument must be of the type the variant expects; otherwise the unchecked casts throw
     * ClassCastException.
     */
    override operator fun invoke(args: Any?): Any? {
        when (variant) {
            0 -> {
                val service = owner as BridgeService
                val cancel = args as PushCancel
                // The 4000 limit and the caller's cancel handle make this a bounded, cancellable
                // send, unlike the Sms path, which passes null for both.
                return BridgeService.wakeIPhoneSend(
                    service, kind, id as String, to as String, hi, cause as String,
                    images as List<String?>, mode as String, 4000, FrameServerLambda(1), cancel,
                )
            }
            else -> {
                val rows = owner as MutableState<*>
                val action = id as Function0<Unit>
                val headerIntState = to as ParcelableSnapshotMutableIntState
                val activeItemState = cause as MutableState<*>
                val removedItemState = mode as MutableState<*>
                val removedIntState = images as ParcelableSnapshotMutableIntState
                val scope = args as LazyListIntervalContent
                // Active devices first, removed ones after their own header.
                val status = Devices.Status.REMOVED
                // Any row whose status is not REMOVED counts as active, so new statuses fall into
                // the active section.
                val removed = (rows.value as List<BridgeService.DeviceRow>).filter { it.status == status }
                val active = (rows.value as List<BridgeService.DeviceRow>).filter { it.status != status }
                // Items are added in display order: header, export row, a placeholder when there
                // are no active devices, active rows, then the removed header and removed rows.
                scope.item(content = devicesHeader)
                scope.item(
                    content = ComposableLambdaImpl(885219026, ExportUiLambda(rows, hi, action, headerIntState), true),
                )
                // When every device is removed, the no-devices item still appears above the
                // removed section.
                if (active.isEmpty()) {
                    scope.item(content = noDevicesItem)
                }
                // In Compose's items(count, key, contentType, itemContent), the key and
                // content-type lambdas take the active list, so each index maps back to its
                // device.
                scope.items(
                    active.size,
                    `Latch$await$2$2`(5, SecureLambda(9), active),
                    DeviceItemContentType(0, active),
                    ComposableLambdaImpl(802480018, ActiveDeviceItem(active, hi, activeItemState), true),
                )
                if (removed.isNotEmpty()) {
                    scope.item(content = removedDevicesHeader)
                }
                // When the removed list is empty, a count of zero adds nothing, so only the header
                // needs the guard above.
                scope.items(
                    removed.size,
                    `Latch$await$2$2`(6, SecureLambda(10), removed),
                    DeviceItemContentType(1, removed),
                    ComposableLambdaImpl(
                        802480018,
                        RemovedDeviceItem(removed, kind, removedItemState, removedIntState),
                        true,
                    ),
                )
                return Unit
            }
        }
    }
}
