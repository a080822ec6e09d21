package app.detection2;

import android.graphics.Bitmap;
import android.graphics.PointF;

import app.detection.DetectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static org.opencv.core.Core.merge;
import static org.opencv.core.Core.split;
import static org.opencv.imgproc.Imgproc.CHAIN_APPROX_SIMPLE;
import static org.opencv.imgproc.Imgproc.COLOR_HSV2RGB;
import static org.opencv.imgproc.Imgproc.COLOR_RGB2GRAY;
import static org.opencv.imgproc.Imgproc.COLOR_RGB2HSV;
import static org.opencv.imgproc.Imgproc.Canny;
import static org.opencv.imgproc.Imgproc.MORPH_CROSS;
import static org.opencv.imgproc.Imgproc.RETR_LIST;
import static org.opencv.imgproc.Imgproc.approxPolyDP;
import static org.opencv.imgproc.Imgproc.arcLength;
import static org.opencv.imgproc.Imgproc.boundingRect;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.dilate;
import static org.opencv.imgproc.Imgproc.findContours;
import static org.opencv.imgproc.Imgproc.getStructuringElement;
import static org.opencv.imgproc.Imgproc.medianBlur;

/**
 * Holds detection state in static fields, so the history, the last parameter index and the last
 * result are shared by all instances and carry over from one frame to the next.
 */
public final class QuadDetector {

  // node for quad detection history
  public static QuadHistoryNode historyHead;
  public static int historySize;

  // index of the parameter set that detection starts with
  public static int lastParamIndex = 0;

  public static QuadResult lastResult;

  public static long lastResultTime;

  // approximates the contour with a polygon and returns its 4 corner points, or null if it has fewer than 4 vertices
  public static Point[] approximateQuad(MatOfPoint2f src, float epsMult)
  {
    final double arclen = arcLength(src, true);

    final MatOfPoint2f approxCurve = new MatOfPoint2f();

    // The tolerance scales with the perimeter. For example, a 1000 px outline at 0.05 may deviate
    // by 50 px.
    approxPolyDP(src, approxCurve, epsMult * arclen, true);

    final List<Point> points = approxCurve.toList();

    final int pointCount = 4;

    if (points.size() >= pointCount) {

      // sort so that we get the 2 upper and 2 lower rectangle points
      Collections.sort(points, new PointSorter());

      // Only the first two and last two sorted points are used, so any vertices beyond four are
      // dropped.
      final ArrayList<Point> upper = new ArrayList<>();
      upper.add(points.get(0));
      upper.add(points.get(1));
      final ArrayList<Point> lower = new ArrayList<>();
      lower.add(points.get(points.size() - 2));
      lower.add(points.get(points.size() - 1));

      // sort upper by leftmost point
      Collections.sort(upper, new LeftPointComparator());
      final Point tl = upper.get(0);
      final Point tr = upper.get(1);

      // sort lower points
      Collections.sort(lower, new RightPointComparator());
      final Point bl = lower.get(0);
      final Point br = lower.get(1);

      // Corners come back as tl, bl, br, tr. isValidQuad relies on this order: edges 0 and 2 are
      // left and right, edges 1 and 3 are bottom and top, and the diagonals are tl-br and bl-tr.
      return new Point[] { tl, bl, br, tr };
    }

    // fewer than 4 vertices, no quadrilateral
    return null;
  }

  // finds quadrilaterals in the image and adds the best one to the result list
  public final boolean detect(Bitmap src, boolean flashOn, ArrayList<DetectionResult> detectionResults)
  {
    final int imageWidth  = src.getWidth();
    final int imageHeight = src.getHeight();
    final int imageArea   = imageWidth * imageHeight;

    int histCountMax = 0;

    double histRatio = 0.0;
    Point[] histQuad = null;

    Point[] checkQuad = null;
    double checkRatio = 0.0;

    final LinkedList<PointF> result = new LinkedList<>();
    int retryCount = 0;
    int paramIndex = lastParamIndex;

    final Mat frame = new Mat();
    Utils.bitmapToMat(src, frame);

    final Mat grayFrame = new Mat();

    // boost the saturation when the flash is on
    if (flashOn) {

      final Mat hsv = new Mat();

      cvtColor(frame, hsv, COLOR_RGB2HSV);
      final LinkedList<Mat> hsvChannels = new LinkedList<>();
      split(hsv, hsvChannels);

      // multiply saturation
      final Mat channel = new Mat();

      // convertTo saturates 8-bit values, so any saturation above 51 becomes 255.
      hsvChannels.get(1).convertTo(channel, hsvChannels.get(1).type(), hsvMult, 0.0);
      hsvChannels.set(1, channel).release();
      merge(hsvChannels, hsv);

      cvtColor(hsv, frame, COLOR_HSV2RGB);
      hsv.release();
      for (final Mat hsvChannel : hsvChannels) {
        hsvChannel.release();
      }
    }

    cvtColor(frame, grayFrame, COLOR_RGB2GRAY);

    // retry detection with the next parameter set until a satisfactory quad is found
    while (retryCount < medianKernelSizes.length) {
      final Mat gray = grayFrame.clone();

      final int medSize = medianKernelSizes[paramIndex];

      // A size of 0 skips the blur. Other sizes must be odd for medianBlur.
      if (medSize > 0) {

        // apply median filter
        medianBlur(gray, gray, medianKernelSizes[paramIndex]);
      }

      // apply canny edge detector
      final Mat canny = new Mat();
      // Only the low threshold varies; the high threshold stays at 150.
      Canny(gray, canny, cannyThresholds[paramIndex], 150);

      // Create dilation structuring element with configured size
      final Mat dilateElement = getStructuringElement(MORPH_CROSS, new Size(2 * dilateSizes[paramIndex] + 1, 2 * dilateSizes[paramIndex] + 1), new Point(dilateSizes[paramIndex], dilateSizes[paramIndex]));

      // apply dilate on canny image to fill small gaps between edges, the parameters control the gap size
      dilate(canny, canny, dilateElement);

      // allocate a clone of canny because findContours modifies what's given
      final Mat contourInput = canny.clone();

      final ArrayList<MatOfPoint> contours = new ArrayList<>();
      final Mat hierarchy = new Mat();
      findContours(contourInput, contours, hierarchy, RETR_LIST, CHAIN_APPROX_SIMPLE);

      final int maxContours = 1500;

      // skip images with too many contours
      if (contours.size() < maxContours) {
        int largestIndex = -1;
        double largestArea = 0.0;
        for (int i = 0; i < contours.size(); i++) {
          final MatOfPoint cont = contours.get(i);
          final Rect contRect = boundingRect(cont);
          final double contRectArea = contRect.area();
          if (contRectArea > largestArea) {
            // ignore contours covering more than 95% of the image
            if (contRectArea <= 0.95 * imageArea) {
              largestIndex = i;
              largestArea = contRectArea;
            }
          }
        }

        // pick the largest countour and search for the quad by reducing the polygon count
        if (largestIndex >= 0 && largestArea > 0.0) {
          final MatOfPoint contLargest = contours.get(largestIndex);

          final MatOfPoint2f contour2f = new MatOfPoint2f(contLargest.toArray());

          float quadError = 0.05f;

          // first try with 5% epsilon
          Point quad[] = approximateQuad(contour2f, quadError);

          // keep trying smaller epsilon values if no valid quad was found
          while (true) {
            if (quad != null) {
              // check if the quad is complete and correct
              if (isValidQuad(quad)) {
                break;
              }
            }

            // Steps epsilon down by 0.01 from 0.05 while it is above 0.02, trying progressively
            // tighter approximations.
            if (quadError > 0.02) {
              quadError -= 0.01;

              quad = approximateQuad(contour2f, quadError);

            } else {
              break;
            }
          }

          // check if the quad is complete and correct
          if (quad == null || !isValidQuad(quad)) {

            // wrong format
            checkQuad = null;
            checkRatio = 0.0;
          } else {

            checkQuad = quad;
            // Uses the bounding-box area, not the contour area. For example, a 400x300 box in a
            // 512x512 image gives about 0.46.
            checkRatio = largestArea / imageArea;
          }
          contour2f.release();

        } else {

          // reset checks
          checkQuad = null;
          checkRatio = 0.0;
        }

      } else {

        // reset checks
        checkQuad = null;
        checkRatio = 0.0;
      }

      // release this pass's native buffers
      gray.release();
      canny.release();
      dilateElement.release();
      contourInput.release();
      hierarchy.release();
      for (final MatOfPoint cont : contours) {
        cont.release();
      }

      // check if the quad exists in the history, if it does then increase histCount
      retryCount++;

      // loop through the quad history to find a quad matching the current quad
      QuadHistoryNode n = historyHead;
      int nIndex = 0;
      int histCount = 0;
      while (nIndex < historySize) {
        // A frame with no quad has checkRatio 0, so qr is 0 and never matches. Stored ratios are
        // always above 0.2, so checkQuad is never read while null.
        final double qr = checkRatio / n.ratio;
        // check area of quad and if it matches
        if (qr >= 0.90 && qr <= 1.10) {
          double maxDist = 0.0;
          for (int j = 0; j < 4; j++) {
            // Corners are compared index by index, which works because every quad uses the same
            // tl, bl, br, tr order.
            maxDist = Math.max(maxDist, sqrt(pow((checkQuad[j].x - n.quad[j].x), 2) + pow((checkQuad[j].y - n.quad[j].y), 2)));
          }
          // check for match of quad corners
          if (maxDist <= 20) {

            // the quad matches, increase count
            histCount = n.count + 1;
            break;
          }
        }
        n = n.next;
        nIndex++;
      }

      // add quad to history if area is decent, to increment count
      if (checkRatio > 0.2f && checkQuad != null) {
        final QuadHistoryNode hist = new QuadHistoryNode(checkQuad, checkRatio);
        hist.next = historyHead;
        hist.count = histCount;
        historyHead = hist;
        historySize++;
        // limit the number of saved quads
        if (historySize > 15) {
          // Walks to the 15th node and cuts off the oldest entry, keeping at most 15.
          n = historyHead;
          for (int j = 1; j < historySize - 1; j++) {
            n = n.next;
          }
          n.next = null;
          historySize--;
        }
        if (histCountMax < histCount) {
          histCountMax = histCount;
          histQuad = checkQuad;
          histRatio = checkRatio;
        } else if (histCountMax == histCount) {
          if (histRatio < checkRatio) {
            histQuad = checkQuad;
            histRatio = checkRatio;
          }
        }
      }

      // quad is satisfactory if ratio and history count are high enough
      if (!(checkRatio <= 0.25f) && histCount >= 3) {

        // remember the parameter settings that were used here
        lastParamIndex = paramIndex;
        break;
      }

      // try next parameter combination
      paramIndex = (paramIndex + 1) % medianKernelSizes.length;
    }
    frame.release();
    grayFrame.release();

    float resultRatio = 0.0f;

    // fill the result with the best quad found
    if (histQuad != null) {
      resultRatio = (float) histRatio;
      for (int i = 0; i < histQuad.length; i++) {
        result.add(new PointF((float) histQuad[i].x, (float) histQuad[i].y));
      }
    }

    boolean ret = false;

    QuadResult quadResult = null;

    if (result.size() == 4) {

      boolean allowResultAsFound = false;
      if (histCountMax >= 3) {

        // A smaller quad, covering 20 to 25%, is accepted only after six matching frames.
        if (resultRatio > 0.25f || (resultRatio > 0.2f && histCountMax >= 6)) {
          allowResultAsFound = true;
        }
      }

      final long time = System.currentTimeMillis();

      final boolean isValidQuad = isValidQuad(histQuad);
      final boolean checkThresholds = allowResultAsFound && isValidQuad;

      // always allow complete quad if it's above threshold, otherwise use the last result if it's recent
      if (checkThresholds || time - lastResultTime > 100 || lastResult == null) {

        // check that the result is a valid quad
        if (isValidQuad) {

          // Suppresses jitter. A valid result within 200 ms replaces the stored one only if some
          // corner moved more than 2% of the larger dimension, about 10 px for 512.
          if (checkThresholds && lastResult != null && time - lastResultTime <= 200) {

            // keep the last result unless the quad has moved
            quadResult = lastResult;

            final float maxDimSize = Math.max(imageWidth, imageHeight);

            // 2% of the larger image dimension
            final double maxThreshold = 0.02;
            for (int j = 0; j < result.size(); j++) {

              // distance between 2 points relative to the image size
              final float currentCheckRatio = (float)sqrt(pow(result.get(j).x - lastResult.points.get(j).x, 2) + pow(result.get(j).y - lastResult.points.get(j).y, 2)) / maxDimSize;

              // allow new detection result if the new distance is different enough to the last one
              if (currentCheckRatio > maxThreshold) {
                // above threshold, so the quad has moved
                quadResult = new QuadResult(result);
                break;
              }
            }

          } else {
            // return rectangle with updated value
            quadResult = new QuadResult(result);
          }

        } else {

          // invalid quad detected in this frame
          if (time - lastResultTime > 100 || lastResult == null) {
            // no other result within 100 ms, so return empty result
            quadResult = new QuadResult(null);
          }
        }
      } else {

        // reuse the recent result
        quadResult = lastResult;
      }

      if (checkThresholds) {

        // only store good results
        lastResult = quadResult;
        lastResultTime = time;
      }

    } else {

      // quad detection error
      quadResult = new QuadResult(null);
    }

    // if the returned rectangle has anything in it, then add it to the results
    if (quadResult != null && quadResult.points != null && quadResult.points.size() > 0) {

      final DetectionResult detection = new DetectionResult(resultRatio, quadResult.points);

      detectionResults.add(detection);
      ret = true;
    }

    return ret;
  }

  /**
   * Rejects null input, a point count other than 4, any corner outside x 30..482 or y 1..511,
   * mismatched opposite sides, lopsided adjacent sides or unequal diagonals.
   */
  public static boolean isValidQuad(Point[] quad) {

    if (quad == null) {
      return false;
    }
    final int numPoints = 4;

    // number of quadrilateral points is not right
    if (quad.length != numPoints) {
      return false;
    }

    // accepted coordinate range of the points
    final int minHorBorder = 30;
    final int maxHorBorder = 482;

    final int minVerBorder = 1;
    final int maxVerBorder = 511;

    // if any of the points are out of range, then reject
    boolean correctPoints = true;
    for (int i = 0; i < numPoints && correctPoints; i++) {

      // check that it is a valid coordinate
      if (quad[i].x < minHorBorder || quad[i].x > maxHorBorder || quad[i].y < minVerBorder || quad[i].y > maxVerBorder) {

        correctPoints = false;
      }
    }

    if (!correctPoints) {
      return false;
    }

    final double ratioThresholdFlip = 3.2;
    final float ratioThreshold = 3.0f;

    final double ratioThresholdLow = 0.7;
    final double ratioThresholdHigh = 1.3;

    // compute the side lengths
    float edge[] = new float[4];

    for (int i = 0; i < edge.length; i++) {
      edge[i] = (float) sqrt(pow(quad[i].x - quad[(i + 1) % 4].x, 2) + pow(quad[i].y - quad[(i + 1) % 4].y, 2));
    }

    // opposite sides should have similar lengths
    if (!(edge[0] / edge[2] > ratioThresholdHigh || edge[0] / edge[2] < ratioThresholdLow || edge[1] / edge[3] > ratioThresholdHigh || edge[1] / edge[3] < ratioThresholdLow)) {

      // check that adjacent sides do not differ too much
      if ((edge[0] / edge[1] > ratioThreshold || (1.0f / (edge[0] / edge[1])) > ratioThresholdFlip) || (edge[2] / edge[3] > ratioThreshold || (1.0f / (edge[2] / edge[3])) > ratioThresholdFlip)) {

        return false;
      } else {
        // the diagonals must be within 5% of each other
        float d1 = (float) sqrt(pow(quad[0].x - quad[2].x, 2) + pow(quad[0].y - quad[2].y, 2));
        float d2 = (float) sqrt(pow(quad[1].x - quad[3].x, 2) + pow(quad[1].y - quad[3].y, 2));

        // The diagonals must be within 5%. For example, 100 and 106 gives about 0.94 and is
        // rejected.
        if (d1 / d2 > 1.05 || d1 / d2 < 0.95) {
          return false;
        }
        return true;
      }

    } else {

      return false;
    }
  }

  // image processing parameters
  public final int[] medianKernelSizes = { 15, 11, 5, 3, 3, 0, 0 };
  public final int[] cannyThresholds   = { 75, 50, 50, 50, 25, 25, 25 };
  public final int[] dilateSizes       = { 5, 5, 5, 5, 5, 5, 7 };

  // saturation multiplier used when the flash is on
  private static final int hsvMult = 5;
}
