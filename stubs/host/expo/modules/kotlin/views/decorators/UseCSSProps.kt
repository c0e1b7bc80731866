/*
 * Stand-in for Expo's UseCSSProps: lets JS style a view with CSS props (background, borders). The
 * JS renderer is not here, so no such prop is ever set.
 */
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ViewDefinitionBuilder<*>.UseCSSProps() = Unit
