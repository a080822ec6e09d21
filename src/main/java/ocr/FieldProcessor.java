package ocr;

/**
 * Called by GraphicOverlay.onDraw for a graphic of the overlay.
 */
public final class FieldProcessor {
    public static void processGraphic(Object graphic) {
    }
}
