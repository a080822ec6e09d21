/*
 * Produces an AdjustConfig by delegating to the activity's createConfig on every invocation.
 */
package adjustment

import app.loader.AdjustConfig

class ViewModelSupplier(val activity: BaseAdjustmentActivity) : Function0<AdjustConfig> {

    override fun invoke() = activity.createConfig()
}
