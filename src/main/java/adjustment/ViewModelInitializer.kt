/*
 * Returns the AdjustmentState view model scoped to the given activity each time it is invoked as a
 * function.
 */
package adjustment

import androidx.lifecycle.ViewModelProviders

class ViewModelInitializer(val activity: BaseAdjustmentActivity) : Function0<AdjustmentState> {

    override fun invoke() = ViewModelProviders.of(activity)[AdjustmentState::class.java]
}
