/*
 * Runs a Camera2 preview of cameraId and feeds its frames to a caller-supplied ImageReader
 * listener. The path is onResume (background thread), then openCamera once the texture is ready
 * (size choice, aspect ratio, transform, lock, asynchronous open), then startPreviewSession
 * (texture and YUV reader as targets), then startPreview (repeating request). onPause undoes this
 * through closeCamera and then stops the thread. The capture session and the request builder are
 * static and shared with setFlashEnabled, so the torch acts on whichever preview stored them last.
 * cameraLock keeps an open and a close from overlapping.
 */
package com.dw.dunacapture.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.dw.dunacapture.R;
import com.dw.dunacapture.customview.AutoFitTextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.camera.CameraDeviceStateCallback;
import app.camera.CaptureSessionStateCallback;
import app.camera.EmptyCaptureCallback;
import app.camera.FragmentSurfaceTextureListener;
import app.camera.PreviewSizeCallback;
import app.camera.SizeAreaComparator;
import app.logging.TaggedLogger;

/**
 * Camera2 preview: opens cameraId when the texture is ready, shows the preview in the texture and
 * hands every YUV_420_888 frame to the ImageReader listener.
 */
public class CameraConnectionFragment extends Fragment {
    public static final TaggedLogger LOG = new TaggedLogger("DunaCapture", "CameraConnectionFragment");

    /**
     * The torch is switched through the running session, which is static so that
     * setFlashEnabled can reach it from the flash toggle.
     */
    private static CameraCaptureSession captureSession;
    /**
     * Built in startPreviewSession and given focus and exposure modes in startPreview.
     * setFlashEnabled reuses it, so a torch change keeps those modes. closeCamera clears it
     * together with the session.
     */
    private static CaptureRequest.Builder previewRequestBuilder;
    /**
     * One instance serves every repeating request, including the ones setFlashEnabled issues.
     */
    private static final EmptyCaptureCallback captureCallback = new EmptyCaptureCallback();

    /**
     * Must be set before openCamera runs, which passes it straight to the CameraManager.
     */
    public String cameraId;
    /**
     * Held while the device opens or closes, so the fragment cannot pause in between.
     */
    public final Semaphore cameraLock = new Semaphore(1);
    /**
     * Public and assigned outside this class; startPreviewSession needs it non-null, and
     * closeCamera closes and clears it.
     */
    public CameraDevice cameraDevice;
    public AutoFitTextureView textureView;

    /**
     * Given the chosen preview size and sensor orientation before the device is opened.
     */
    private final PreviewSizeCallback previewSizeCallback;
    private final ImageReader.OnImageAvailableListener imageListener;
    private final int layoutId;
    private final Size desiredSize;
    /**
     * A single callback holding this fragment, reused for every open.
     */
    private final CameraDeviceStateCallback stateCallback = new CameraDeviceStateCallback(this);

    /**
     * Chosen in openCamera. configureTransform does nothing until it is set, and
     * startPreviewSession sizes both the texture buffer and the reader from it.
     */
    private Size previewSize;
    private Integer sensorOrientation;
    private ImageReader previewReader;
    /**
     * Created in onResume and joined in onPause. The device open, the session and the image
     * listener all run their callbacks on its handler.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public CameraConnectionFragment(final PreviewSizeCallback previewSizeCallback, final ImageReader.OnImageAvailableListener imageListener, final int layoutId, final Size desiredSize) {
        this.previewSizeCallback = previewSizeCallback;
        this.imageListener = imageListener;
        this.layoutId = layoutId;
        this.desiredSize = desiredSize;
    }

    /**
     * The smallest choice that covers width x height, or the largest choice when none does.
     */
    public static Size chooseOptimalSize(final Size[] choices, final int width, final int height) {
        // An exact match returns at once: asking for 1280x720 among 1920x1080 and 1280x720 gives
        // 1280x720, even though 1920x1080 also covers the request.
        final List<Size> bigEnough = new ArrayList<>();
        for (final Size option : choices) {
            if (option.getWidth() == width && option.getHeight() == height) {
                return option;
            }
            // Both sides must be covered, so 1920x1080 covers 1280x720 but 1080x1920 does not.
            if (option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (!bigEnough.isEmpty()) {
            return (Size) Collections.min(bigEnough, new SizeAreaComparator());
        }
        // With no covering choice the largest under SizeAreaComparator is used. An empty choices
        // array makes Collections.max throw NoSuchElementException.
        LOG.error("Couldn't find any suitable preview size");
        return (Size) Collections.max(Arrays.asList(choices), new SizeAreaComparator());
    }

    /**
     * Turns the torch on or off on the running preview.
     */
    public static void setFlashEnabled(final boolean enabled) {
        // Before startPreview, or after closeCamera, there is nothing to change, so the call is
        // logged and ignored.
        if (captureSession == null || previewRequestBuilder == null) {
            LOG.error("setFlashEnabled: no preview session");
            return;
        }
        previewRequestBuilder.set(CaptureRequest.FLASH_MODE, enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            // A null handler delivers captureCallback on the calling thread's looper. The library
            // reports an already closed session as IllegalStateException, which is caught here.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException | IllegalStateException exception) {
            LOG.error("setFlashEnabled: " + exception);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Layout id 0 (CameraActivityApi) gives a fragment without a view, so no preview opens.
        if (this.layoutId == 0) {
            return null;
        }
        return inflater.inflate(this.layoutId, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        this.textureView = view.findViewById(R.id.texture);
        this.textureView.setSurfaceTextureListener(new FragmentSurfaceTextureListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh thread on each resume, because onPause quits and joins the previous one.
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
        // When the screen comes back the texture is already there and its listener will not
        // fire again.
        if (this.textureView != null && this.textureView.isAvailable()) {
            this.openCamera(this.textureView.getWidth(), this.textureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        // closeCamera runs first, while backgroundHandler still has a live looper.
        this.closeCamera();
        this.backgroundThread.quitSafely();
        try {
            // quitSafely lets messages already queued run, and join waits for them. The fields are
            // cleared only when the join succeeds.
            this.backgroundThread.join();
            this.backgroundThread = null;
            this.backgroundHandler = null;
        } catch (final InterruptedException exception) {
            LOG.error("Join camera thread failed: " + exception);
        }
        super.onPause();
    }

    /**
     * Picks the preview size, reports it and opens the device. CameraDeviceStateCallback goes on
     * from there.
     */
    public void openCamera(final int width, final int height) {
        final Activity activity = this.getActivity();
        final CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(this.cameraId);
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            this.sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Sizes offered for a SurfaceTexture target; the same size is used later for the YUV
            // reader.
            this.previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), this.desiredSize.getWidth(), this.desiredSize.getHeight());
            // The sensor is landscape and the screen portrait, so the view takes the turned ratio.
            this.textureView.setAspectRatio(this.previewSize.getHeight(), this.previewSize.getWidth());
            // A missing SENSOR_ORIENTATION key is reported as 0.
            this.previewSizeCallback.onPreviewSizeChosen(this.previewSize, this.sensorOrientation == null ? 0 : this.sensorOrientation);
            // The transform reads previewSize, so it is set up only after the size is chosen.
            this.configureTransform(width, height);
            // Waits up to 2.5 s for the permit; closeCamera blocks on the same permit, so it
            // cannot run while this one is held.
            if (!this.cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // The open is asynchronous: its result arrives in stateCallback on the background
            // thread.
            manager.openCamera(this.cameraId, this.stateCallback, this.backgroundHandler);
        } catch (final CameraAccessException exception) {
            LOG.error("openCamera: " + exception);
        } catch (final InterruptedException exception) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", exception);
        }
    }

    private void closeCamera() {
        try {
            // No timeout here, so a pause blocks until the permit is free.
            this.cameraLock.acquire();
            // Torn down in reverse order of creation: the session belongs to the device and
            // targets the reader's surface.
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
                previewRequestBuilder = null;
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
                this.cameraDevice = null;
            }
            if (this.previewReader != null) {
                this.previewReader.close();
                this.previewReader = null;
            }
        } catch (final InterruptedException exception) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", exception);
        } finally {
            this.cameraLock.release();
        }
    }

    /**
     * Rotates and scales the preview buffer to fill the view in the display's rotation.
     */
    public void configureTransform(final int viewWidth, final int viewHeight) {
        final Activity activity = this.getActivity();
        if (this.textureView == null || this.previewSize == null || activity == null) {
            return;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, giving the buffer in portrait orientation.
        final RectF bufferRect = new RectF(0, 0, this.previewSize.getHeight(), this.previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();
        // ROTATION_90 (value 1) rotates by 90*(1-2) = -90 degrees, and ROTATION_270 (value 3) by
        // +90. The buffer rectangle is centred on the view, mapped onto it, then scaled up to
        // cover it. A 1080x1920 view with a 1920x1080 preview gives max(1920/1080, 1080/1920) ≈
        // 1.78.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            final float scale = Math.max((float) viewHeight / this.previewSize.getHeight(), (float) viewWidth / this.previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            // Upside down needs only a half turn; ROTATION_0 leaves the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        this.textureView.setTransform(matrix);
    }

    /**
     * Called once the device is open: the preview goes to the texture and to a YUV ImageReader
     * whose frames reach the listener.
     */
    public void startPreviewSession() {
        try {
            final SurfaceTexture texture = this.textureView.getSurfaceTexture();
            // The texture's buffer matches previewSize, the size configureTransform based its
            // matrix on.
            texture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
            final Surface surface = new Surface(texture);
            // Both the texture surface and the reader surface become targets, so each preview
            // frame goes to the screen and to the listener.
            previewRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // At most two images may be held at once. The listener has to close each image it
            // acquires, or the reader cannot hand out more.
            this.previewReader = ImageReader.newInstance(this.previewSize.getWidth(), this.previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            this.previewReader.setOnImageAvailableListener(this.imageListener, this.backgroundHandler);
            previewRequestBuilder.addTarget(this.previewReader.getSurface());
            // The session is created with the same two surfaces the request targets.
            this.cameraDevice.createCaptureSession(Arrays.asList(surface, this.previewReader.getSurface()), new CaptureSessionStateCallback(this), this.backgroundHandler);
        } catch (final CameraAccessException exception) {
            LOG.error("startPreviewSession: " + exception);
        }
    }

    /**
     * Called once the session is configured: repeats the preview request with continuous focus.
     */
    public void startPreview(final CameraCaptureSession session) {
        // Stored before the repeating request starts, so setFlashEnabled can use the session right
        // away.
        captureSession = session;
        try {
            // Continuous picture focus and auto exposure stay on the shared builder, so later
            // torch requests keep them.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            session.setRepeatingRequest(previewRequestBuilder.build(), captureCallback, this.backgroundHandler);
        } catch (final CameraAccessException exception) {
            LOG.error("startPreview: " + exception);
        }
    }
}
