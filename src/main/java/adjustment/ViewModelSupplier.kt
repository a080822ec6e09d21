package adjustment

class ViewModelSupplier(val fragment: BaseAdjustmentActivity) : Function0<AdjustmentState> {

    /**
     * Every call delegates to createConfig, and nothing is cached here.
     */
    override fun invoke() = fragment.createConfig()
}
