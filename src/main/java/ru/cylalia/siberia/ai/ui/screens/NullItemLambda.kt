/*
 * One shared function that maps any item, including null, to null.
 */
package ru.cylalia.siberia.ai.ui.screens

@Suppress("FunctionName")
object NullItemLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
