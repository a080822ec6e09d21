/*
 * Straightens OCR word boxes. deskewWords estimates the page skew as the median angle of each
 * word's first box edge, then rotatePoint turns all four corners of every box by that angle. The
 * result is a list of new Word objects with the same text and score.
 */
package extraction;

import com.dw.dunacapture.commons.models.document.Word;
import com.dw.dunacapture.commons.models.geometry.Borders;
import com.dw.dunacapture.commons.models.geometry.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WordRotation {

    public static Point rotatePoint(Point point, double theta) {
        double x = point.getX();
        double y = point.getY();

        // Rotates about the origin (0,0), not the box centre, by the negative of theta in standard
        // axes; for theta = π/2, (10, 0) becomes (0, -10) after truncation to int.
        double rotatedX = ((x * Math.cos(theta) + y * Math.sin(theta)));
        double rotatedY = y * Math.cos(theta) - (x * Math.sin(theta));


        return new Point((int) rotatedX, (int) rotatedY);
    }


    public static ArrayList<Word> deskewWords(List<Word> words) {
        ArrayList<Word> unskewedWords = new ArrayList<>();
        ArrayList<Double> angleList = new ArrayList<>();


        for (Word word :words) {
            double y1, y2, x1, x2, theta, m;
            y1 = word.getBoundings().getPoints().get(0).getY();
            y2 = word.getBoundings().getPoints().get(1).getY();
            x1 = word.getBoundings().getPoints().get(0).getX();
            x2 = word.getBoundings().getPoints().get(1).getX();

            // A vertical first edge gives a slope of plus or minus infinity in double arithmetic,
            // which atan maps to ±π/2.
            m = (y2-y1)/(x2-x1);
            theta = Math.atan(m);

            angleList.add(theta);

        }

        // Median angle: the middle of the sorted list
        Collections.sort(angleList);
        // For an even count the lower middle is taken: four angles give index 1.
        int middle = (angleList.size() - 1) / 2;
        Double median = angleList.get(middle);



        for (Word word : words) {
            Point p1 = word.getBoundings().getPoints().get(0);
            Point p2 = word.getBoundings().getPoints().get(1);
            // Each word needs at least four boundary points, in the same order for every word.
            Point p3 = word.getBoundings().getPoints().get(2);
            Point p4 = word.getBoundings().getPoints().get(3);

            Borders borders;

            Point q1 = rotatePoint(p1, median);
            Point q2 = rotatePoint(p2, median);
            Point q3 = rotatePoint(p3, median);
            Point q4 = rotatePoint(p4, median);

            ArrayList<Point> points = new ArrayList<>();

            points.add(q1);
            points.add(q2);
            points.add(q3);
            points.add(q4);

            borders = new Borders(points);
            Word newWord = new Word(word.getText(), word.getScore(), borders);

            unskewedWords.add(newWord);

        }

        return unskewedWords;
    }

}
