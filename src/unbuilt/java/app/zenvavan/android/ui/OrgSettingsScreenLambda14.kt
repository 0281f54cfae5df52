/*
 * Builds the rows of a lazy settings column: invoke appends items in a fixed order, and each wraps
 * a composable lambda that captures the settings, the save function, the map, colors and some of
 * the shared states. Some rows depend on the data: a non-null list adds three rows, an enabled
 * survey adds two, and having both info and actions adds a header plus one more row. The order of
 * the item calls is the order of the rows on screen, so moving a call moves its row.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl

import app.zenvavan.android.ReportAnswer
import app.zenvavan.android.ai.DashInfo
import app.zenvavan.android.ai.OrgSettings
import app.zenvavan.android.client.IosColors

/**
 * Several rows are given the same MutableState instances, state most of all, so a value one row
 * writes into a shared state is read by every other row holding it.
 */
class OrgSettingsScreenLambda14(val list: List<*>?, val settings: OrgSettings, val info: DashInfo?, val actions: DashActions?, val colors: IosColors, val function: Function2<*, *, *>, val map: Map<*, *>, val state: MutableState<*>, val state1: MutableState<*>, val state2: MutableState<*>, val state3: MutableState<*>, val state4: MutableState<*>, val state5: MutableState<*>) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(LazyColumn: LazyListIntervalContent) {
        // Each item call adds exactly one row after those already added; the leading integer
        // differs for each lambda and should stay unique if rows are added or copied.
        LazyColumn.item(content = ComposableLambdaImpl(1706783327, AiScreenLambda57(colors, 8), true))
        LazyColumn.item(content = ComposableLambdaImpl(-663490410, AiScreenLambda57(colors, 11), true))
        LazyColumn.item(content = ComposableLambdaImpl(602580375, OrgSettingsScreenLambda21(settings, function, map, state, colors, 4), true))
        LazyColumn.item(content = ComposableLambdaImpl(1868651160, AiScreenLambda57(colors, 12), true))
        LazyColumn.item(content = ComposableLambdaImpl(-1160245351, OrgSettingsScreenLambda23(settings, function, map, state, state1), true))
        LazyColumn.item(content = ComposableLambdaImpl(105825434, AiScreenLambda84(state, colors, 4), true))
        // When list is null, all three rows that use it are left out rather than shown empty.
        if (list != null) {
            LazyColumn.item(content = ComposableLambdaImpl(454069946, AiScreenLambda57(colors, 13), true))
            LazyColumn.item(content = ComposableLambdaImpl(350614577, ReportAnswer(state2, colors, list, 6), true))
            LazyColumn.item(content = ComposableLambdaImpl(1277369330, AiScreenLambda70(state3, settings, function, map, colors, state), true))
        }
        LazyColumn.item(content = ComposableLambdaImpl(1371896219, AiScreenLambda57(colors, 14), true))
        // The last argument picks which behavior of OrgSettingsScreenLambda21 this row gets; 4, 0,
        // 2 and 3 are each used for a different row here.
        LazyColumn.item(content = ComposableLambdaImpl(-1657000292, OrgSettingsScreenLambda21(settings, function, map, state, colors, 0), true))
        // Survey items only appear when the survey is enabled
        if (settings.survey) {
            LazyColumn.item(content = ComposableLambdaImpl(-1930206671, OrgSettingsScreenLambda21(colors, settings, function, map, state), true))
            LazyColumn.item(content = ComposableLambdaImpl(1728398824, OrgSettingsScreenLambda23(state4, settings, function, map, state), true))
        }
        LazyColumn.item(content = ComposableLambdaImpl(-390929507, AiScreenLambda84(state, colors, 2), true))
        LazyColumn.item(content = ComposableLambdaImpl(875141278, AiScreenLambda57(colors, 9), true))
        LazyColumn.item(content = ComposableLambdaImpl(-1874931752, OrgSettingsScreenLambda21(settings, function, map, state, colors, 2), true))
        LazyColumn.item(content = ComposableLambdaImpl(-608860967, AiScreenLambda84(colors, state), true))
        LazyColumn.item(content = ComposableLambdaImpl(657209818, OrgSettingsScreenLambda21(settings, function, map, state, colors, 3), true))
        LazyColumn.item(content = ComposableLambdaImpl(1923280603, AiScreenLambda57(colors, 10), true))
        LazyColumn.item(content = ComposableLambdaImpl(-1105615908, AiScreenLambda70(settings, function, map, colors, state5, state), true))
        // Both info and actions must be non-null; if either is null, neither the header nor the
        // row after it is added, so the header never appears on its own.
        if (info != null) {
            if (actions != null) {
                // dashSectionHeader is passed as it is, not wrapped in a new ComposableLambdaImpl
                // like the other rows.
                LazyColumn.item(content = dashSectionHeader)
                LazyColumn.item(content = ComposableLambdaImpl(1008809281, ExportUiLambda0(10, info, actions), true))
            }
        }
    }
}
