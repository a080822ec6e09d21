package adjustment

import androidx.lifecycle.ViewModelProviders

class ViewModelInitializer(val fragment: BaseAdjustmentActivity) : Function0<AdjustmentState> {

    /**
     * Returns the AdjustmentState scoped to this activity, creating it only on first request.
     */
    override fun invoke() = ViewModelProviders.of(fragment)[AdjustmentState::class.java]
}
