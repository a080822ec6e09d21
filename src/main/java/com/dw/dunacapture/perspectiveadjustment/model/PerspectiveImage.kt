/*
 * A Parcelable holder for a bitmap with its region, orientation and scale. writeToParcel writes
 * them in that order, and PerspectiveImageCreator must read them back in the same order.
 */
package com.dw.dunacapture.perspectiveadjustment.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import app.loader.PerspectiveImageCreator
import com.dw.dunacapture.utils.URegion

class PerspectiveImage(
    val bitmap: Bitmap,
    val region: URegion,
    val orientation: Int,
    val scale: Float
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(bitmap, flags)
        dest.writeParcelable(region, flags)
        dest.writeInt(orientation)
        dest.writeFloat(scale)
    }

    companion object {
        @JvmField
        val CREATOR = PerspectiveImageCreator()
    }
}
