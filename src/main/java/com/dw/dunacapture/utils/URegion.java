/*
 * Holds a four-corner region as UPoint objects that can pass through Parcels, and turns a captured
 * image into a flat, cropped page. transformAndSave scales the corners and maps them onto a
 * rectangle built from averaged edges. It then warps, crops and rotates the image and fits it into
 * the shared output size before writing it.
 */
package com.dw.dunacapture.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

import java.util.LinkedList;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import app.camera.DocumentCaptureActivity;
import app.detection2.URegionCreator;

public class URegion implements Parcelable {
    public UPoint[] points;

    public URegion(Parcel in) {
        points = in.createTypedArray(UPoint.CREATOR);
    }

    public URegion(UPoint[] points){
        this.points = points;
    }


    /**
     * Lays corners out as x0, y0, x1, y1 and so on; a null corner leaves its pair at 0.
     */
    public final int[] toIntArray(){
        int[] p = new int[points.length*2];

        for(int i =0; i < points.length; i++){
            if(points[i] != null){
                p[i*2] = points[i].x;
                p[i*2+1] = points[i].y;
            }
        }
        return p;
    }


    /**
     * Divides rather than multiplies, truncates toward zero and keeps only the first four corners;
     * fewer than four points throws. Example: x 301 at scale 2 becomes 150.
     */
    public final void scale(float newScale){
        final int[] coords = toIntArray();
        this.points = new UPoint[] {
        new UPoint((int)(coords[0]/newScale), (int)(coords[1]/newScale)),
        new UPoint((int)(coords[2]/newScale), (int)(coords[3]/newScale)),
        new UPoint((int)(coords[4]/newScale), (int)(coords[5]/newScale)),
        new UPoint((int)(coords[6]/newScale), (int)(coords[7]/newScale))
        };
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(points, flags);
    }

    public static final Creator<URegion> CREATOR = new URegionCreator();

    public static void transformAndSave(String sourcePath, String destPath, int[] points, float scale, int rotation) {
        Size outputImageSize;
        // A missing size is filled in on the shared static field, so later calls see the same
        // doubled base size.
        if(DocumentCaptureActivity.outputSize != null)
            outputImageSize = DocumentCaptureActivity.outputSize;
        else{
            DocumentCaptureActivity.LOG2.warn("Image quality wasn't defined. Set quality as 'high'");
            DocumentCaptureActivity.outputSize = new Size(DocumentCaptureActivity.BASE_WIDTH*2, DocumentCaptureActivity.BASE_HEIGHT*2);
            outputImageSize = DocumentCaptureActivity.outputSize;
        }

        // Changes the caller's array in place; each float product is truncated back to int, and at
        // least eight entries are needed.
        for(int i = 0; i < 8; i++){
            points[i] *= scale;
        }
        final LinkedList<org.opencv.core.Point> corners = new LinkedList<>();

        // Even entries become the Point's y and odd entries its x.
        corners.add(new org.opencv.core.Point(points[1], points[0]));
        corners.add(new org.opencv.core.Point(points[3], points[2]));
        corners.add(new org.opencv.core.Point(points[5], points[4]));
        corners.add(new org.opencv.core.Point(points[7], points[6]));
        final MatOfPoint2f srcPoint2f = new MatOfPoint2f();
        srcPoint2f.fromList(corners);

        // Target rectangle built from the midpoints of opposite corners
        final int[] midpoints = new int[8];
        // Opposite edges share averaged values, giving a rectangle: 10,20, 110,24, 114,200, 12,196
        // yields (22,11), (22,112), (198,112), (198,11).
        midpoints[0] = (points[0]+points[6])/2;
        midpoints[1] = (points[1]+points[3])/2;
        midpoints[6] = (points[0]+points[6])/2;
        midpoints[7] = (points[7]+points[5])/2;
        midpoints[2] = (points[2]+points[4])/2;
        midpoints[3] = (points[1]+points[3])/2;
        midpoints[4] = (points[2]+points[4])/2;
        midpoints[5] = (points[7]+points[5])/2;


        corners.clear();

        corners.add(new org.opencv.core.Point(midpoints[1], midpoints[0]));
        corners.add(new org.opencv.core.Point(midpoints[3], midpoints[2]));
        corners.add(new org.opencv.core.Point(midpoints[5], midpoints[4]));
        corners.add(new org.opencv.core.Point(midpoints[7], midpoints[6]));

        final MatOfPoint2f dstPoint2f = new MatOfPoint2f();
        dstPoint2f.fromList(corners);

        Mat transform = Imgproc.getPerspectiveTransform(srcPoint2f, dstPoint2f);
        srcPoint2f.release();
        dstPoint2f.release();

        Mat image = Imgcodecs.imread(sourcePath);
        // The flip comes before warping, so the transform acts on the flipped image.
        Core.flip(image, image, 0);

        Mat warped = new Mat();
        Imgproc.warpPerspective(image, warped, transform, image.size());
        image.release();
        transform.release();

        // corners now holds the target rectangle, whose opposite corners are entries 0 and 2; crop
        // shares warped's data, so warped is released last.
        Rect roi = new Rect(corners.get(0), corners.get(2));
        Mat crop = new Mat(warped, roi);
        Core.transpose(crop, crop);
        // For 90 and -270 the second transpose cancels the first, leaving a left-right mirror; -90
        // and 270 give a top-bottom mirror; 180 flips both axes; other values keep the transpose.
        switch (rotation) {
            case 90:
            case -270:
                Core.transpose(crop,crop);
                Core.flip(crop, crop, 1);
                break;
            case -90:
            case 270:
                Core.transpose(crop,crop);
                Core.flip(crop, crop, 0);
                break;
            case 180:
            case -180:
                Core.flip(crop, crop, -1);
                break;
        }

        // Crop width is matched against output height and crop height against output width, and
        // small crops are enlarged too. Example: 1200x400 into 800x600 gives ratio 2 and a 600x200
        // result, with each side at least 1.
        float ratio = Math.max((float) crop.width() / outputImageSize.getHeight(), (float) crop.height() / outputImageSize.getWidth());
        int h = (int) Math.max(Math.min(outputImageSize.getWidth(), crop.height()/ratio), 1);
        int w =  (int) Math.max(Math.min(outputImageSize.getHeight(), crop.width()/ratio ), 1);
        Imgproc.resize(crop, crop, new org.opencv.core.Size(w, h),0,0, Imgproc.INTER_CUBIC);
        Imgcodecs.imwrite(destPath, crop);
        crop.release();
        warped.release();
    }

}
