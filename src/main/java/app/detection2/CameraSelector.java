/*
 * Holds the outcome of choosing a camera: its id, whether Camera2 can drive it, and whether it has
 * a flash. isCamera2Compatible decides the API from a camera's facing and hardware level.
 * applyCharacteristics fills flashAvailable from the same characteristics object, and toString
 * reports all three fields.
 */
package app.detection2;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import app.logging.TaggedLogger;

/**
 * What openCamera found: which camera, on which API, and whether it has a flash.
 */
public final class CameraSelector {
    /**
     * Logs the facing and hardware level that each isCamera2Compatible call reads.
     */
    public final TaggedLogger logger = new TaggedLogger(0);
    public final CameraManager cameraManager;
    public boolean useCamera2 = false;
    public String cameraId = null;
    public boolean flashAvailable = false;

    public CameraSelector(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /**
     * A back camera whose hardware level is above LEGACY can be driven through Camera2.
     */
    public boolean isCamera2Compatible(CameraCharacteristics characteristics) {
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        this.logger.debug("facing - " + facing + ", hardware level - " + level);
        // A missing key on either side gives false; a back camera at any level other than LEGACY
        // passes.
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK
                && level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    public void applyCharacteristics(CameraCharacteristics characteristics) {
        Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A missing FLASH_INFO_AVAILABLE key counts as no flash, which also keeps a null from
        // being unboxed.
        this.flashAvailable = flash != null && flash;
    }

    @Override
    public String toString() {
        return "CameraSelector{cameraId=" + this.cameraId + ", useCamera2=" + this.useCamera2
                + ", flashAvailable=" + this.flashAvailable + "}";
    }
}
