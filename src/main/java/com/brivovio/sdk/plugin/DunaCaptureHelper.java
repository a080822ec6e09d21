/*
 * Deletes the three image files of a capture: the input, the output and the adjusted file,
 * deriving the first two from the adjusted file's path.
 */
package com.brivovio.sdk.plugin;

import android.util.Log;

import java.io.File;

public class DunaCaptureHelper {
    private final String _ORIGINAL_IMAGE_FILENAME = "input_image.jpg";
    private final String _OUTPUT_IMAGE_FILENAME = "output_image.jpg";
    private final String _ADJUSTED_IMAGE_FILENAME = "adjusted_image.jpg";

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }

    public void purgeFiles(String source) {
        // For "/d/adjusted_image.jpg" this yields "/d/input_image.jpg" and "/d/output_image.jpg";
        // source must not be null.
        String originFile = source.replace(_ADJUSTED_IMAGE_FILENAME, _ORIGINAL_IMAGE_FILENAME);
        String outputFile = source.replace(_ADJUSTED_IMAGE_FILENAME, _OUTPUT_IMAGE_FILENAME);
        boolean deleteOrig, deleteCropped, deleteOutput;

        deleteOrig = deleteFile(originFile);
        deleteCropped = deleteFile(source);
        deleteOutput = deleteFile(outputFile);

        if (deleteOrig) {
            Log.i("deleteOrig", "O arquivo original foi removido.");
        }

        if (deleteOutput) {
            Log.i("deleteOutput", "O arquivo de saida foi removido");
        }

        if (deleteCropped) {
            Log.i("deleteCropped", "O arquivo de ajuste foi removido");
        }
    }

     /**
      * Returns true only when the file existed and was deleted. A missing file, a failed delete or
      * an exception all give false. A null path makes the File constructor throw, which is logged
      * as a missing file.
      */
     private boolean deleteFile(String path) {
        File file = null;
        try {
            file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception e) {
            if (file!= null && file.exists()) Log.e("DunaCapturePlugin", "Não foi possível apagar o arquivo " + path);
            else Log.e("DunaCapturePlugin", "O arquivo " + path + " não existe.");

            e.printStackTrace();
        }
        return false;
    }
}
