/*
 * Recreates a PerspectiveImage from a Parcel and allocates null-filled arrays of it.
 */
package app.loader

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.dw.dunacapture.perspectiveadjustment.model.PerspectiveImage
import com.dw.dunacapture.utils.URegion

class PerspectiveImageCreator : Parcelable.Creator<PerspectiveImage> {
    /**
     * Reads must follow the order the values were written in. A null bitmap or region throws at
     * the non-null assertion.
     */
    override fun createFromParcel(parcel: Parcel): PerspectiveImage {
        return PerspectiveImage(
                parcel.readParcelable(Bitmap::class.java.classLoader)!!,
                parcel.readParcelable(URegion::class.java.classLoader)!!,
                parcel.readInt(),
                parcel.readFloat())
    }

    override fun newArray(size: Int): Array<PerspectiveImage?> {
        return arrayOfNulls(size)
    }

}
