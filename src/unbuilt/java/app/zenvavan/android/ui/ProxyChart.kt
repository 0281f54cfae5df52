/*
 * Draws a proxy traffic card with upload and download curves, the latest per-second rates, and
 * cumulative totals. ProxyTraffic scales both curves against one shared vertical maximum, so their
 * heights can be compared. The last sample is plotted at the right edge and is also the one shown
 * as the current rate by Rate. An empty sample list draws only the grid and shows zero rates.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenvavan.android.Xlsx
import app.zenvavan.android.client.LocalIosColors
import app.zenvavan.android.global.R
import app.zenvavan.android.proxy.ProxyManager

/** 速率显示：大号等宽数值，下方为标签。 */
@Composable
private fun Rate(label: String, valueBps: Long, maxBps: Long, color: Color, modifier: Modifier) = Column(modifier) {
    Text("${Xlsx.formatBytes(valueBps)}/s",
        color = color, fontSize = 22.sp,
        fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
    Text(label, fontSize = 12.sp)
}

/** 代理流量：上下行曲线、当前速率与累计流量。 */
@Composable
fun ProxyTraffic(
    samples: List<ProxyManager.Sample>,
    downTotal: Long,
    upTotal: Long,
    downMax: Long,
    upMax: Long,
) {
    val colors = LocalIosColors.current
    val upColor = Color(0xFF34C759)
    val downColor = Color(0xFF0A84FF)
    Surface {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 纵轴上限至少 16 KiB，避免低流量时曲线贴顶
            val maxSample = maxOf(16 * 1024L, samples.maxOfOrNull { maxOf(it.up, it.down) } ?: 0L).toFloat()
            // The chart is 120dp tall, and every coordinate below is scaled from the canvas size.
            Canvas(modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)) {
                // grid
                for (i in 1..3) {
                    // With i from 1 to 3, the lines fall at 25%, 50% and 75% of the height, so the
                    // top and bottom edges get no line.
                    val y = size.height * i / 4f
                    drawLine(colors.separator, Offset(0f, y), Offset(size.width, y), 1f)
                }
                fun line(values: List<Long>, color: Color) {
                    // At least two points are needed because x divides by values.size - 1, which
                    // would be zero for a single sample.
                    if (values.size < 2) return
                    val w = size.width
                    val h = size.height
                    val path = Path()
                    // Samples are spread evenly across the width, and y is flipped because the
                    // canvas origin is at the top. With w = 300 and 4 samples, i = 2 gives x =
                    // 200. With v = 8 KiB, maxSample = 16 KiB and h = 120, y is 60. The clamp caps
                    // each point at the top edge.
                    values.forEachIndexed { i, v ->
                        val x = i.toFloat() / (values.size - 1).toFloat() * w
                        val y = h - (v.toFloat() / maxSample).coerceAtMost(1f) * h
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    // The curves are drawn with 0.82 alpha, a 3px stroke and round caps.
                    drawPath(path, color, 0.82f, style = Stroke(width = 3f, cap = StrokeCap.Round))
                }
                line(samples.map { it.up }, upColor)
                // Download is drawn after upload, so it sits on top where the two curves overlap.
                line(samples.map { it.down }, downColor)
            }
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Both rates get weight 1f and share the row equally, and a missing sample shows
                // as 0.
                Rate(
                    label = stringResource(R.string.proxy_down),
                    valueBps = samples.lastOrNull()?.down ?: 0L,
                    maxBps = downMax,
                    color = downColor,
                    modifier = Modifier.weight(1f),
                )
                Rate(
                    label = stringResource(R.string.proxy_up),
                    valueBps = samples.lastOrNull()?.up ?: 0L,
                    maxBps = upMax,
                    color = upColor,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The proxy_total_value format receives the download total first and the upload total
            // second.
            Text(
                text = "${stringResource(R.string.proxy_total)}: ${
                    stringResource(R.string.proxy_total_value, Xlsx.formatBytes(downTotal), Xlsx.formatBytes(upTotal))
                }",
                color = colors.secondary,
                fontSize = 13.sp,
            )
        }
    }
}
