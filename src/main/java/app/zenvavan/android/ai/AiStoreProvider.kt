/*
 * Forwards a usage report to receiver.logUse; both branches pass the same five arguments, so
 * classId does not change what happens.
 */
package app.zenvavan.android.ai

class AiStoreProvider(private val classId: Int, private val receiver: AiStore) : (String, Int, Int, Int, String?) -> Unit {

    // The provider reports (system, input, cached, output, failure), so cachedIn comes before tokensOut.
    override fun invoke(provider: String, tokensIn: Int, cachedIn: Int, tokensOut: Int, error: String?) {
        when (classId) {
            0 -> {
                receiver.logUse(provider, tokensIn, tokensOut, cachedIn, error)
            }
            else -> {
                receiver.logUse(provider, tokensIn, tokensOut, cachedIn, error)
            }
        }
    }
}
