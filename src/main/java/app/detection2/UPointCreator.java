/*
 * Parcelable creator for UPoint that rebuilds an instance through UPoint's Parcel constructor and
 * allocates UPoint arrays whose entries start as null.
 */
package app.detection2;

import android.os.Parcel;
import android.os.Parcelable;

import com.dw.dunacapture.utils.UPoint;

public final class UPointCreator implements Parcelable.Creator<UPoint> {

  @Override
  public final UPoint createFromParcel(Parcel source) {

    return new UPoint(source);
  }

  @Override
  public final UPoint[] newArray(int size) {

    return new UPoint[size];
  }

}
