/*
 * Finds this device's usable local network interfaces and their IPv4 addresses, and renders a
 * string as a black-on-white QR bitmap. Interfaces are kept only if they are up, are not loopback,
 * and have a name that does not start with any SKIP prefix. lanAddresses and isLanAddress both
 * build on lanInterfaces and turn any exception into an empty list or false.
 */
package app.zenvavan.android.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.zenvavan.android.Xlsx
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object Pairing {
    /// 按名称前缀排除的接口（隧道、蜂窝、虚拟网卡等）。
    val SKIP = listOf(
        "tun", "rmnet", "rev_rmnet", "ccmni", "ccinet", "seth", "wwan",
        "v4-", "clat", "ipsec", "ppp", "dummy", "p2p",
    )

    /// 已启用、非回环且名称不以 SKIP 中前缀开头的网络接口。
    fun lanInterfaces(): List<NetworkInterface> {
        // Enumeration errors are not caught here; they propagate to the callers, which catch them.
        return Collections.list(NetworkInterface.getNetworkInterfaces()).filter { network ->
            network.isUp && !network.isLoopback && SKIP.none { network.name.startsWith(it) }
        }
    }

    /// 本机 v4 局域网地址；出错时返回空列表。
    fun lanAddresses(): List<String> = try {
        lanInterfaces()
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
    } catch (_: Throwable) {
        emptyList()
    }

    /// 给定地址是否属于本机某个局域网接口；出错时视为否。
    fun isLanAddress(local: InetAddress): Boolean = try {
        // Matches by InetAddress equality against every address on every kept interface, IPv6
        // included.
        lanInterfaces().any { network -> Collections.list(network.inetAddresses).any { it == local } }
    } catch (_: Throwable) {
        false
    }

    /// 生成白底黑点的二维码图片。
    fun qr(size: Int, content: String): ImageBitmap {
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val matrix = Xlsx.encode(content, size, size, hints)
        val dark = 0xFF000000.toInt()
        val light = 0xFFFFFFFF.toInt()
        // The flat index is read row by row, so with size 4, index 5 gives x = 1 and y = 1.
        val pixels = IntArray(size * size) {
            val x = it % size
            val y = it / size
            if (matrix[x, y]) dark else light
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
}
