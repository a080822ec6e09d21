package adjustment

import app.loader.AdjustConfig

class ViewModelSupplier(val fragment: BaseAdjustmentActivity) : Function0<AdjustConfig> {

    /**
     * Every call delegates to createConfig, and nothing is cached here.
     */
    override fun invoke() = fragment.createConfig()
}
