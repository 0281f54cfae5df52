/*
 * Draws one of eight Compose UI blocks, chosen by classId, from four captured values. A
 * constructor stores the values in the first to fourth slots. invoke casts them back to the types
 * the selected branch expects and uses them with the composer and change flags its caller passes
 * in. Most branches only wrap a further composable lambda in SettingsScreensKt.Group. Branch 2
 * first sums usage figures from a JSON array, and branches 3 and 4 emit their own column, row and
 * box layout nodes for a pairing card and an audio setup card.
 */
package app.zenvavan.android.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material.icons.filled.CallKt
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.core.os.BundleKt
import app.zenvavan.android.`AppActivity$$ExternalSyntheticOutline3`
import app.zenvavan.android.BridgeService
import app.zenvavan.android.`SecondPhone$$ExternalSyntheticLambda0`
import app.zenvavan.android.ai.AiModel
import app.zenvavan.android.ai.AiSettings
import app.zenvavan.android.client.IosColors
import app.zenvavan.android.global.R
import app.zenvavan.protocol.`Secure$$ExternalSyntheticLambda0`
import org.json.JSONArray
import org.json.JSONObject

// Composable lambda bodies of several screens; classId selects which one runs.
public final class AiScreenKtExternalSyntheticLambda59 : Function3<Any?, Any?, Any?, Any?> {
  /**
   * Selects the branch of invoke. Values 0 to 6 have their own branches, and every other value
   * runs the last one.
   */
  public val classId: Int
  /**
   * The four slots hold whatever the chosen branch needs, and their types differ per classId.
   * invoke reads them with plain casts, so a value of the wrong type for the classId fails with
   * ClassCastException only when the lambda runs.
   */
  public val first: Any?
  public val third: Any?
  public val second: Any?
  public val fourth: Any?

  public constructor(
    view: ProxyView,
    function: Function0<*>,
    colors: IosColors,
    state: ParcelableSnapshotMutableIntState
  ) {
    // This constructor always builds branch 5, which reads the view from first, the colors from
    // second, the function from third and the int state from fourth.
    classId = 5
    first = view
    third = function
    second = colors
    fourth = state
  }

  /**
   * Parameter order differs from slot order here: the state goes to third, the captured value to
   * fourth and the colors to second. A caller must pass a classId whose branch reads the slots
   * with that layout.
   */
  public constructor(value: Any?, state: MutableState<*>, captured: Any?, colors: IosColors, classId: Int) {
    this.classId = classId
    first = value
    third = state
    fourth = captured
    second = colors
  }

  /**
   * Stores the four values in parameter order; what each slot means depends entirely on classId.
   */
  public constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, classId: Int) {
    this.classId = classId
    this.first = first
    this.second = second
    this.third = third
    this.fourth = fourth
  }

  /**
   * scope is never read. composerArg must be a ComposerImpl and changedArg an Int carrying Compose
   * change bits. Every branch returns Unit.
   */
  override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
    val unit = Unit
    when (classId) {
      0 -> {
        val list = first as List<*>
        val colors = second as IosColors
        val state = third as MutableState<*>
        val saidState = fourth as MutableState<*>
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        // When shouldExecute reports nothing to redraw, the else path calls skipToGroupEnd, so the
        // content emitted in the previous composition is kept as it was. Every branch follows this
        // same pattern.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // The group content is a remembered composable lambda over list, colors and state. Its
          // fixed key lets the composer find the same lambda on each recomposition.
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(2132354993,
            `AiScreenKt$$ExternalSyntheticLambda79`(list, colors, state), composer), composer, 6)
          // Drawn after the group, with saidState, colors and the string "restore" as its
          // arguments.
          GuideKt.`AiSettingsForm$Said`(saidState, colors, "restore", composer)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
      1 -> {
        val settings = first as AiSettings
        val state = third as MutableState<*>
        val saidState = fourth as MutableState<*>
        val colors = second as IosColors
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // The model entry matching the selected model id, if any.
          var model: AiModel? = null
          // Linear scan that keeps the first model whose id equals settings.model. If none
          // matches, model stays null and the lambda still receives that null.
          for (candidate in settings.models) {
            if (candidate.id == settings.model) {
              model = candidate
              break
            }
          }
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(1698391349,
            `SecondPhone$$ExternalSyntheticLambda0`(model, settings, state, 9), composer), composer, 6)
          GuideKt.`AiSettingsForm$Said`(saidState, colors, "model", composer)
          return unit
        }
        composer.skipToGroupEnd()
        return unit
      }
      2 -> {
        val array = first as JSONArray
        val state = third as ParcelableSnapshotMutableIntState
        val day = fourth as String
        val colors = second as IosColors
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          // Copies the array into a list, skipping any element that optJSONObject cannot return as
          // an object. Non-object elements and JSON nulls therefore never reach the totals.
          val list = ArrayList<JSONObject>()
          for (index in 0 until array.length()) {
            val entry = array.optJSONObject(index)
            if (entry != null) {
              list.add(entry)
            }
          }
          // The first N entries; with a single entry requested only those of the given day count.
          var entries: List<JSONObject> = list.take(state.intValue)
          // Example: with intValue 3 and five entries, the first three are summed. With intValue 1
          // only the first entry is kept, and it drops out if its day field differs from day,
          // which leaves every total at zero. A count of 0 also gives an empty list and zero
          // totals.
          if (state.intValue == 1) {
            val filtered = ArrayList<JSONObject>()
            for (entry in entries) {
              if (entry.optString("day") == day) {
                filtered.add(entry)
              }
            }
            entries = filtered
          }
          // Each total adds one field across the selected entries. optInt and optLong give 0 for a
          // missing or non-numeric field, so an entry {"n":2} adds 2 requests and nothing else.
          var requests = 0
          for (entry in entries) {
            requests = entry.optInt("n") + requests
          }
          var tokensIn = 0L
          for (entry in entries) {
            tokensIn = entry.optLong("in") + tokensIn
          }
          var tokensOut = 0L
          for (entry in entries) {
            tokensOut = entry.optLong("out") + tokensOut
          }
          var cost = 0.0
          for (entry in entries) {
            // The explicit 0.0 fallback keeps a missing cost from turning the sum into NaN, which
            // the one-argument optDouble would return.
            cost = entry.optDouble("cost", 0.0) + cost
          }
          var unpriced = 0
          for (entry in entries) {
            unpriced = entry.optInt("unpriced") + unpriced
          }
          // The six totals reach the group only through the values captured by this lambda.
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(-811573271,
            `AiUsageScreenKt$$ExternalSyntheticLambda0`(requests, colors, tokensIn, tokensOut, cost, unpriced), composer),
            composer, 6)
          return unit
        }
        composer.skipToGroupEnd()
        return unit
      }
      3 -> {
        val hotspots = first as List<*>
        val appState = second as AppState
        val address = third as String
        val bitmap = fourth as AndroidImageBitmap
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        // Builds a full-width column, padded by 20 with horizontally centred children. It holds
        // the title, a hint, a QR image on a white rounded box, a network line and the connect
        // button.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          val element = SizeKt.FillWholeMaxWidth
          val modifier = OffsetKt.padding_3ABfNKs(element, 20f)
          val horizontal = Alignment.CenterHorizontally
          val policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, horizontal, composer, 48)
          val hashCode = composer.compositeKeyHashCode.hashCode()
          val map = composer.currentCompositionLocalScope()
          val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
          val nodeFactory = ComposeUiNode.Companion.Constructor
          // New layout node while the composer is inserting, the existing one reused otherwise.
          // Measure policy, composition locals, key hash and modifier are then applied in that
          // order. Each startReusableNode must be closed by a matching end(true) or the composer's
          // group structure breaks.
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
          AnchoredGroupPath.set_impl(composer, policy, setMeasurePolicy)
          val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
          AnchoredGroupPath.set_impl(composer, map, setLocals)
          val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
          // The composite key hash is written only on first insertion or when the remembered value
          // differs from it, so the node is not rewritten on every pass.
          if (composer.inserting || composer.rememberedValue() != hashCode) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode, composer, hashCode, setKeyHash)
          }
          val setModifier = ComposeUiNode.Companion.SetModifier
          AnchoredGroupPath.set_impl(composer, modifier1, setModifier)
          val title = BundleKt.stringResource(R.string.pairing_title, composer)
          val typographyLocal = TypographyKt.LocalTypography
          TextKt.Text__4IGK_g(title, element, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0,
            composer.consume(typographyLocal).titleMedium, composer, 48, 0, 65532)
          val scanText = BundleKt.stringResource(R.string.pairing_scan, composer)
          val bodySmall = composer.consume(typographyLocal).bodySmall
          val colorSchemeLocal = ColorSchemeKt.LocalColorScheme
          TextKt.Text__4IGK_g(scanText, element, composer.consume(colorSchemeLocal).onSurfaceVariant, 0L,
            null, null, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 48, 0, 65528)
          val f = 16f
          val companion = Modifier.Companion
          OffsetKt.Spacer(composer, SizeKt.size_3ABfNKs(companion, f))
          // The image sits on a fixed white background whatever the theme, clipped to rounded
          // corners of radius 16, with 12 of padding inside.
          val modifier2 = ImageKt.background_bw27NRU(ClipKt.clip(companion,
            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(f)), Color.White,
            ColorKt.RectangleShape)
          val f1 = 12f
          val modifier3 = OffsetKt.padding_3ABfNKs(modifier2, f1)
          val policy1 = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
          val hashCode1 = composer.compositeKeyHashCode.hashCode()
          val map1 = composer.currentCompositionLocalScope()
          val modifier4 = AbsoluteAlignment.materializeModifier(composer, modifier3)
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, policy1, setMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, map1, setLocals)
          if (composer.inserting || composer.rememberedValue() != hashCode1) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode1, composer, hashCode1, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, modifier4, setModifier)
          ImageKt.Image_5h_nEew(bitmap, BundleKt.stringResource(R.string.pairing_qr_description, composer),
            SizeKt.size_3ABfNKs(companion, 220f), composer, 384)
          // Closes the box node that holds the image. The column opened above stays open until the
          // final end(true) of this branch.
          composer.end(true)
          OffsetKt.Spacer(composer, SizeKt.size_3ABfNKs(companion, f1))
          // This replace group wraps the network-line logic, so its conditional string lookups are
          // tracked as one unit. The end(false) after networkText is computed closes it.
          composer.startReplaceGroup(-1545327369)
          val lines = arrayOfNulls<String>(2)
          // Hotspot names are joined with a middle dot. An empty list yields an empty string,
          // which is turned into null so that no hotspot line is produced.
          val joinedHotspots = hotspots.joinToString(" \u00b7 ")
          val hotspotNames: String? = if (joinedHotspots.length == 0) null else joinedHotspots
          val hotspotLine: String?
          if (hotspotNames == null) {
            composer.startReplaceGroup(-660631283)
            composer.end(false)
            hotspotLine = null
          } else {
            composer.startReplaceGroup(-660631282)
            hotspotLine = BundleKt.stringResource(R.string.pairing_hotspot, arrayOf<Any>(hotspotNames), composer)
            composer.end(false)
          }
          lines[0] = hotspotLine
          // Only the first host is shown; an empty host list leaves this slot null.
          lines[1] = appState.hosts.firstOrNull()
          // Null lines are dropped before joining. With hotspots "A" and "B" and host "h", the
          // text is the hotspot sentence for "A · B", then a spaced middle dot, then "h". If
          // either one is missing, only the other appears.
          val joinedLines = lines.filterNotNull().joinToString("  \u00b7  ")
          // When both lines are missing, the joined text is empty and the pairing_no_network
          // string is shown instead.
          val networkText = if (joinedLines.length == 0) BundleKt.stringResource(R.string.pairing_no_network, composer) else joinedLines
          composer.end(false)
          val style = TextStyle.`copy_p1EtxEg$default`(composer.consume(typographyLocal).bodySmall,
            0L, 0L, null, null, 0L, 1, 0L, null, 16711679)
          TextKt.Text__4IGK_g(networkText, null, composer.consume(colorSchemeLocal).onSurfaceVariant, 0L, null,
            null, 0L, TextAlign(3), 0L, 0, false, 0, 0, style, composer, 0, 0, 65018)
          OffsetKt.Spacer(composer, SizeKt.size_3ABfNKs(companion, f1))
          GuideKt.ConnectComputerButton(address, composer, 0)
          // Closes the outer column opened at the start of this branch.
          composer.end(true)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
      4 -> {
        val setup = first as AudioSetup
        val step = second as SetupStep
        val onSetupAction = third as Function1<*, *>
        val pairState = fourth as BridgeService.PairState
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        // Builds the audio setup card body in this order: a header row with icon, title and
        // optional step label; an intro text; an optional progress bar; a row with the current
        // step and its action; then optional secondary, pair-code and bottom buttons.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          val companion = Modifier.Companion
          val modifier = OffsetKt.padding_VpY3zN4(companion, 20f, 16f)
          val verticalArrangement = Arrangement.Top
          val horizontal = Alignment.Start
          // Outer column with 20 horizontal and 16 vertical padding and start-aligned children.
          val policy = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontal, composer, 0)
          val hashCode = composer.compositeKeyHashCode.hashCode()
          val map = composer.currentCompositionLocalScope()
          val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
          val nodeFactory = ComposeUiNode.Companion.Constructor
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
          AnchoredGroupPath.set_impl(composer, policy, setMeasurePolicy)
          val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
          AnchoredGroupPath.set_impl(composer, map, setLocals)
          val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
          if (composer.inserting || composer.rememberedValue() != hashCode) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode, composer, hashCode, setKeyHash)
          }
          val setModifier = ComposeUiNode.Companion.SetModifier
          AnchoredGroupPath.set_impl(composer, modifier1, setModifier)
          val vertical = Alignment.CenterVertically
          val horizontalArrangement = Arrangement.Start
          // Header row with vertically centred children. It is closed by the first end(true) after
          // the step label.
          val policy1 = RowKt.rowMeasurePolicy(horizontalArrangement, vertical, composer, 48)
          val hashCode1 = composer.compositeKeyHashCode.hashCode()
          val map1 = composer.currentCompositionLocalScope()
          val modifier2 = AbsoluteAlignment.materializeModifier(composer, companion)
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, policy1, setMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, map1, setLocals)
          if (composer.inserting || composer.rememberedValue() != hashCode1) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode1, composer, hashCode1, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, modifier2, setModifier)
          // Volume icon, built once and cached.
          var vector = CallKt._volumeUp
          if (vector == null) {
            val builder = ImageVector.Builder("AutoMirrored.Filled.VolumeUp", 24.0f,
              24.0f, 24.0f, 24.0f, 0L, 0, true, 96)
            val color = SolidColor(Color.Black)
            val path = DrawResult(24)
            path.moveTo(3.0f, 9.0f)
            path.verticalLineToRelative(6.0f)
            path.horizontalLineToRelative(4.0f)
            path.lineToRelative(5.0f, 5.0f)
            path.lineTo(12.0f, 4.0f)
            path.lineTo(7.0f, 9.0f)
            path.lineTo(3.0f, 9.0f)
            path.close()
            path.moveTo(16.5f, 12.0f)
            path.curveToRelative(0.0f, -1.77f, -1.02f, -3.29f, -2.5f, -4.03f)
            path.verticalLineToRelative(8.05f)
            path.curveToRelative(1.48f, -0.73f, 2.5f, -2.25f, 2.5f, -4.02f)
            path.close()
            path.moveTo(14.0f, 3.23f)
            path.verticalLineToRelative(2.06f)
            path.curveToRelative(2.89f, 0.86f, 5.0f, 3.54f, 5.0f, 6.71f)
            path.reflectiveCurveToRelative(-2.11f, 5.85f, -5.0f, 6.71f)
            path.verticalLineToRelative(2.06f)
            path.curveToRelative(4.01f, -0.91f, 7.0f, -4.49f, 7.0f, -8.77f)
            path.reflectiveCurveToRelative(-2.99f, -7.86f, -7.0f, -8.77f)
            path.close()
            ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.block as ArrayList<*>, color)
            vector = builder.build()
            CallKt._volumeUp = vector
          }
          // The icon is tinted with the theme's primary colour, so the black fill used when
          // building the vector is not the colour seen.
          val colorSchemeLocal = ColorSchemeKt.LocalColorScheme
          IconKt.Icon_ww6aTOc(vector, null, null, composer.consume(colorSchemeLocal).primary, composer, 48,
            4)
          OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(10f))
          val title = BundleKt.stringResource(R.string.audio_card_title, composer)
          val typographyLocal = TypographyKt.LocalTypography
          val titleMedium = composer.consume(typographyLocal).titleMedium
          TextKt.Text__4IGK_g(title, RowScope.`weight$default`(1.0f), 0L, 0L, null, null, 0L, null, 0L, 0,
            false, 0, 0, titleMedium, composer, 0, 0, 65532)
          // A null setup.index hides three things: the step label here, the progress bar below and
          // the bottom text button. Each such check opens its own replace group, with separate
          // keys per branch.
          val index = setup.index
          if (index == null) {
            composer.startReplaceGroup(188958053)
          } else {
            composer.startReplaceGroup(188958054)
            // The step label is formatted with the index and the number 4 as its two arguments.
            val stepText = BundleKt.stringResource(R.string.audio_card_step,
              arrayOf<Any>(index.toInt(), 4), composer)
            val labelMedium = composer.consume(typographyLocal).labelMedium
            TextKt.Text__4IGK_g(stepText, null, composer.consume(colorSchemeLocal).onSurfaceVariant, 0L,
              null, null, 0L, null, 0L, 0, false, 0, 0, labelMedium, composer, 0, 0, 65530)
          }
          composer.end(false)
          // Ends the header row; the intro text that follows belongs to the outer column.
          composer.end(true)
          val intro = BundleKt.stringResource(R.string.audio_card_intro, composer)
          val bodySmall = composer.consume(typographyLocal).bodySmall
          val onSurfaceVariant = composer.consume(colorSchemeLocal).onSurfaceVariant
          TextKt.Text__4IGK_g(intro, OffsetKt.`padding_qDBjuR0$default`(companion, 0.0f, 6f, 0.0f, 0.0f, 13),
            onSurfaceVariant, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, bodySmall, composer, 48, 0,
            65528)
          val empty = Composer.Companion.Empty
          if (index == null) {
            composer.startReplaceGroup(-740835681)
            composer.end(false)
          } else {
            composer.startReplaceGroup(-740835680)
            val stepIndex = index.toInt()
            val progressModifier = ClipKt.clip(OffsetKt.`padding_qDBjuR0$default`(SizeKt.FillWholeMaxWidth,
              0.0f, 12f, 0.0f, 0.0f, 13), RoundedCornerShapeKt.CircleShape)
            // The progress lambda is remembered and rebuilt only when stepIndex changes, so the
            // indicator reads a stable function between recompositions. For example, moving from
            // step 1 to step 2 replaces it exactly once.
            val indexChanged = composer.changed(stepIndex)
            var progress = composer.rememberedValue()
            if (indexChanged || progress === empty) {
              progress = `GuideKt$$ExternalSyntheticLambda0`(stepIndex, 2)
              composer.updateRememberedValue(progress)
            }
            val progressFunction = progress as Function0<*>
            // The stop-drawing lambda has no inputs, so it is created on first composition and
            // reused afterwards. The remember calls must keep their order, because the composer
            // reads remembered values from its slots in sequence.
            var drawStop = composer.rememberedValue()
            if (drawStop === empty) {
              drawStop = `Secure$$ExternalSyntheticLambda0`(12)
              composer.updateRememberedValue(drawStop)
            }
            ProgressIndicatorKt.LinearProgressIndicator_GJbTh5U(progressFunction, progressModifier, 0L, 0L, 0, 0.0f,
              drawStop as Function1<*, *>, composer, 1572864)
            composer.end(false)
          }
          val element = SizeKt.FillWholeMaxWidth
          val f = 12f
          val modifier3 = OffsetKt.`padding_qDBjuR0$default`(element, 0.0f, f, 0.0f, 0.0f, 13)
          // Step row, full width and 12 below the intro. It holds a weighted column with the step
          // texts and, at its end, either a spinner or an action button.
          val policy3 = RowKt.rowMeasurePolicy(horizontalArrangement, vertical, composer, 48)
          val hashCode2 = composer.compositeKeyHashCode.hashCode()
          val map2 = composer.currentCompositionLocalScope()
          val modifier4 = AbsoluteAlignment.materializeModifier(composer, modifier3)
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, policy3, setMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, map2, setLocals)
          if (composer.inserting || composer.rememberedValue() != hashCode2) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode2, composer, hashCode2, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, modifier4, setModifier)
          val modifier5 = RowScope.`weight$default`(1.0f)
          val policy4 = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontal, composer, 0)
          val hashCode3 = composer.compositeKeyHashCode.hashCode()
          val map3 = composer.currentCompositionLocalScope()
          val modifier6 = AbsoluteAlignment.materializeModifier(composer, modifier5)
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(nodeFactory)
          } else {
            composer.useNode()
          }
          AnchoredGroupPath.set_impl(composer, policy4, setMeasurePolicy)
          AnchoredGroupPath.set_impl(composer, map3, setLocals)
          if (composer.inserting || composer.rememberedValue() != hashCode3) {
            `AppActivity$$ExternalSyntheticOutline3`.m(hashCode3, composer, hashCode3, setKeyHash)
          }
          AnchoredGroupPath.set_impl(composer, modifier6, setModifier)
          val stepTitle = step.title
          // busy is read once here and then decides three things: the spinner, the secondary
          // button and the bottom button.
          val busy = step.busy
          TextKt.Text__4IGK_g(BundleKt.stringResource(stepTitle, composer), null, 0L, 0L, null, null, 0L, null,
            0L, 0, false, 0, 0, composer.consume(typographyLocal).bodyLarge, composer, 0, 0, 65534)
          // A ready-made detailText takes precedence. Only when it is null is the step.detail
          // resource looked up, inside its own replace group.
          var detailText = step.detailText
          if (detailText == null) {
            composer.startReplaceGroup(982844651)
            detailText = BundleKt.stringResource(step.detail, composer)
          } else {
            composer.startReplaceGroup(982844062)
          }
          composer.end(false)
          val bodySmall1 = composer.consume(typographyLocal).bodySmall
          TextKt.Text__4IGK_g(detailText, null, composer.consume(colorSchemeLocal).onSurfaceVariant, 0L,
            null, null, 0L, null, 0L, 0, false, 0, 0, bodySmall1, composer, 0, 0, 65530)
          // Closes the weighted text column; the spacer and action that follow stay in the step
          // row.
          composer.end(true)
          OffsetKt.Spacer(composer, SizeKt.width_3ABfNKs(f))
          // While busy, a circular indicator of size 26 with 12 end padding is drawn in place of
          // the action button.
          if (busy) {
            composer.startReplaceGroup(586646440)
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(3f, 0, 390, 0L, 0L, composer,
              SizeKt.size_3ABfNKs(OffsetKt.`padding_qDBjuR0$default`(companion, 0.0f, 0.0f, f, 0.0f,
                11), 26f))
            composer.end(false)
          } else {
            composer.startReplaceGroup(586779120)
            // The button calls step.onAction, and its label is a remembered lambda over step.
            CardKt.FilledTonalButton(step.onAction, null, false, null, null, null, null,
              Expect_jvmKt.rememberComposableLambda(310078320,
                `HomeScreenKt$$ExternalSyntheticLambda41`(step, 1), composer), composer, 805306368, 510)
            composer.end(false)
          }
          composer.end(true)
          val onSecondary = step.onSecondary
          // The secondary text button appears only when a secondary value and its callback both
          // exist and the step is not busy. Otherwise an empty group keeps the slot structure
          // consistent.
          if (step.secondary != null && onSecondary != null && !busy) {
            composer.startReplaceGroup(-739686262)
            val f1 = 0f
            CardKt.TextButton(onSecondary, null, false, null, null,
              PaddingValuesImpl(f1, f1, f1, f1),
              Expect_jvmKt.rememberComposableLambda(-699934665,
                `HomeScreenKt$$ExternalSyntheticLambda41`(step, 2), composer), composer, 817889280, 382)
          } else {
            composer.startReplaceGroup(-765614941)
          }
          composer.end(false)
          // A non-null pairEntry adds the pair-code entry, which also receives pairState.
          val pairEntry = setup.pairEntry
          if (pairEntry == null) {
            composer.startReplaceGroup(-739477664)
          } else {
            composer.startReplaceGroup(-739477663)
            GuideKt.PairCodeEntry(pairEntry, pairState, composer, 0)
          }
          composer.end(false)
          if (index != null && !busy) {
            composer.startReplaceGroup(-739386957)
            // or evaluates both sides, so both changed calls always run and consume their slots.
            // The click lambda is rebuilt when either the callback or setup differs from the last
            // pass.
            val inputsChanged = composer.changed(onSetupAction) or composer.changed(setup)
            var onClick = composer.rememberedValue()
            if (inputsChanged || onClick === empty) {
              onClick = `GuideKt$$ExternalSyntheticLambda2`(28, onSetupAction, setup)
              composer.updateRememberedValue(onClick)
            }
            val clickFunction = onClick as Function0<*>
            val f1 = 0f
            // Zero content padding on all sides; the label is a shared composable held in GuideKt.
            CardKt.TextButton(clickFunction, null, false, null, null, PaddingValuesImpl(f1, f1, f1, f1),
              GuideKt.`_lambda$_340835218`, composer, 817889280, 382)
          } else {
            composer.startReplaceGroup(-765614941)
          }
          composer.end(false)
          // Closes the outer column of the card.
          composer.end(true)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
      // Branch 5 only wraps a lambda over view, function, colors and state in a Group.
      5 -> {
        val view = first as ProxyView
        val function = third as Function0<*>
        val colors = second as IosColors
        val state = fourth as ParcelableSnapshotMutableIntState
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(528352902,
            `SecondPhone$$ExternalSyntheticLambda0`(view, function, colors, state), composer), composer,
            6)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
      // Branch 6 passes the view and the three states, plus the number 8, to the lambda drawn in
      // the Group.
      6 -> {
        val view = first as ProxyView
        val state = second as ParcelableSnapshotMutableIntState
        val state1 = third as MutableState<*>
        val state2 = fourth as MutableState<*>
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(1974933768,
            `AiBizFormKt$$ExternalSyntheticLambda7`(view, state, state1, state2, 8), composer),
            composer, 6)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
      else -> {
        // Any classId outside 0 to 6 lands here and expects three functions and an AppState,
        // passed with the number 9 to the lambda drawn in the Group.
        val function = first as Function0<*>
        val function1 = second as Function0<*>
        val function2 = third as Function0<*>
        val state = fourth as AppState
        val composer = composerArg as ComposerImpl
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
          SettingsScreensKt.Group(Expect_jvmKt.rememberComposableLambda(-209925791,
            `AiBizFormKt$$ExternalSyntheticLambda7`(function, function1, function2, state, 9),
            composer), composer, 6)
        } else {
          composer.skipToGroupEnd()
        }
        return unit
      }
    }
  }
}
