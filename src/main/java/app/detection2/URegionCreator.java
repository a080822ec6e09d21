/*
 * Parcelable creator for URegion that rebuilds an instance through URegion's Parcel constructor
 * and allocates URegion arrays whose entries start as null.
 */
package app.detection2;

import android.os.Parcel;
import android.os.Parcelable;

import com.dw.dunacapture.utils.URegion;

public final class URegionCreator implements Parcelable.Creator<URegion> {

  @Override
  public final URegion createFromParcel(Parcel source) {

    return new URegion(source);
  }

  @Override
  public final URegion[] newArray(int size) {

    return new URegion[size];
  }

}
