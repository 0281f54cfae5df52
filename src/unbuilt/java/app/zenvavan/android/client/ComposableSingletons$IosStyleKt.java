/*
 * Creates one ComposableLambdaImpl in the static initializer, wrapping
 * AiUsageScreenKt$$ExternalSyntheticLambda5 with argument 1, so every use shares that one
 * instance.
 */
package app.zenvavan.android.client;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import app.zenvavan.android.ui.AiUsageScreenKt$$ExternalSyntheticLambda5;

public abstract class ComposableSingletons$IosStyleKt {
    public static final ComposableLambdaImpl _lambda$_1803397089;

    static {
        _lambda$_1803397089 = new ComposableLambdaImpl(-1803397089, new AiUsageScreenKt$$ExternalSyntheticLambda5(1), false);
    }

}
