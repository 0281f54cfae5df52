/*
 * Adapts a Kotlin Function0 to java.util.function.Supplier and returns whatever the function
 * returns.
 */
package app.zenvavan.android

import java.util.function.Supplier

internal class FunctionSupplier(
    private val function: Function0<Any?>,
) : Supplier<Any?> {
    override fun get(): Any? {
        return function.invoke()
    }
}
