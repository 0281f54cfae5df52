/*
 * Abstract holder whose only member is the shared list of recipient-name placeholder marks.
 */
package app.zenvavan.android.ai;

import java.util.List;

import kotlin.collections.ArraysKt;

public abstract class AiBulk {
    /** Placeholders that stand for the recipient's name, in English and Persian. */
    public static final List<String> NAME_MARKS = ArraysKt.asList(new String[]{"{name}", "{نام}"});
}
