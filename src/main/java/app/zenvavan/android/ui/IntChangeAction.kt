/*
 * Click action that reports index through onIndexChange only when it differs from currentIndex.
 */
package app.zenvavan.android.ui

class IntChangeAction(val index: Int, val currentIndex: Int, val onIndexChange: (Int) -> Unit) : () -> Unit {
    override fun invoke() {
        if (this.index != this.currentIndex) {
            this.onIndexChange(this.index)
        }
    }
}
