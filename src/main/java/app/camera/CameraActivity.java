/*
 * Base activity that picks a camera, hosts the matching preview fragment and turns each captured
 * frame into an ARGB int array for subclasses. openCamera prefers the first Camera2-compatible
 * camera and otherwise the first back-facing camera through the legacy API, then places a
 * CameraConnectionFragment or LegacyCameraConnectionFragment in R.id.container. Frames arrive
 * through onImageAvailable (ImageReader planes) or onPreviewFrame (one NV21 array). Each accepted
 * frame sets processing, stores a conversion runnable in imageProcessor and a release runnable in
 * imageCleanup, and calls onImageReady; until imageCleanup runs, every later frame is dropped. A
 * background HandlerThread exists only between onResume and onPause.
 */
package app.camera;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dw.dunacapture.R;
import com.dw.dunacapture.activities.CameraConnectionFragment;
import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;
import com.dynatrace.android.callback.Callback;

import java.nio.ByteBuffer;

import app.detection2.CameraSelector;
import app.detection2.LicenseDecoder;
import app.logging.ImageUtils;
import app.logging.TaggedLogger;

/**
 * Camera Activity
 * Responsável pelo gerenciamento das diferentes estratégias de câmera.
 */
public abstract class CameraActivity extends AppCompatActivity
        implements ImageReader.OnImageAvailableListener, Camera.PreviewCallback, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Its tag and prefix are also read directly by the Log.e calls in onPause, closeCamera and
     * readLatestImage.
     */
    public static final TaggedLogger LOG = new TaggedLogger("DunaCapture", "CameraActivity");

    /**
     * Order matters: onCreate reads index 0 as the camera permission, 1 as write storage and 2 as
     * read storage.
     */
    public final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Checked on its own above API level S_V2, where only the camera permission is required.
     */
    public final String[] cameraPermission = {Manifest.permission.CAMERA};

    public Toast toast;

    /**
     * Created in onResume and quit, joined and set to null in onPause or closeCamera, so both are
     * null while the activity is paused.
     */
    public Handler backgroundHandler;
    public HandlerThread backgroundThread;

    /**
     * Frame size in pixels; zero until updatePreviewSize or the first legacy frame sets it, and
     * onImageAvailable ignores frames while either value is zero.
     */
    public int previewWidth = 0;
    public int previewHeight = 0;

    /**
     * True from when a frame is accepted until its imageCleanup or releaseImage runs; while true,
     * both frame callbacks return without touching the frame.
     */
    public boolean processing = false;
    /**
     * Slots 0 to 2 hold the Y, U and V plane copies on the Camera2 path; the legacy path puts the
     * whole NV21 array in slot 0. Each slot is allocated once, at the plane buffer's capacity, and
     * then reused.
     */
    public final byte[][] planeBuffers = new byte[3][];
    /**
     * One ARGB int per preview pixel (previewWidth * previewHeight), allocated on the first frame
     * after the size is known.
     */
    public int[] rgbBytes = null;
    /**
     * Byte distance between rows of planeBuffers[0]; the legacy path sets it to previewWidth.
     */
    public int rowStride;
    /**
     * Replaced for every accepted frame: imageCleanup gives the frame back to its source and
     * clears processing, and imageProcessor converts planeBuffers into rgbBytes.
     */
    public Runnable imageCleanup = null;
    public Runnable imageProcessor = null;

    /**
     * Filled by openCamera; FlashToggleListener reads flashAvailable and useCamera2 from it.
     */
    public CameraSelector cameraInfo;

    /**
     * Inicialização do botão de fechar
     */
    public final void initCloseButton() {
        ImageButton closeButton = findViewById(R.id.close_camera);
        closeButton.setOnClickListener((View view) -> {
            Callback.onClick_enter(view);
            // The exit call sits in finally, so it runs even if closeCamera throws.
            try {
                this.closeCamera(closeButton, view);
            } finally {
                Callback.onClick_exit();
            }
        });
    }

    /**
     * Atualiza tamanho de visualização de câmera
     * @param size      Tamanho da prévia
     * @param rotation  Orientação do display
     */
    public final void updatePreviewSize(Size size, int rotation) {
        // The size is stored before the hook runs, so previewWidth and previewHeight are already
        // nonzero inside onPreviewSizeChosen and when frames start arriving.
        this.previewHeight = size.getHeight();
        this.previewWidth = size.getWidth();
        this.onPreviewSizeChosen(size, rotation);
    }

    /**
     * Procura a câmera a ser usada e inicia o Fragment correspondente
     */
    public final void openCamera() throws Exception {
        Resources resources = this.getResources();
        CameraManager manager = (CameraManager) this.getSystemService(CAMERA_SERVICE);
        // Each call builds a new CameraSelector and discards the earlier one.
        this.cameraInfo = new CameraSelector(manager);
        String errorNoCamera = resources.getString(R.string.camera_not_found);

        // Primeiro procura uma câmera compatível com a Camera2 API
        this.cameraInfo.logger.debug("Search by Camera2API");
        // First pass: the first id whose characteristics pass isCamera2Compatible is chosen,
        // applyCharacteristics records its properties, and the loop stops.
        String selectedId = null;
        for (String id : this.cameraInfo.cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = this.cameraInfo.cameraManager.getCameraCharacteristics(id);
            if (this.cameraInfo.isCamera2Compatible(characteristics)) {
                this.cameraInfo.useCamera2 = true;
                this.cameraInfo.applyCharacteristics(characteristics);
                selectedId = id;
                break;
            }
        }
        this.cameraInfo.cameraId = selectedId;
        // Runs only when no camera qualified above. It takes the first id with LENS_FACING_BACK
        // and skips ids whose facing value is null; useCamera2 = false sends the camera to the
        // legacy fragment.
        if (selectedId == null) {
            // Sem câmera compatível: usa a primeira câmera traseira pela API legada
            String legacyId = null;
            for (String id : this.cameraInfo.cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = this.cameraInfo.cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                this.cameraInfo.logger.debug("facing - " + facing);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    this.cameraInfo.useCamera2 = false;
                    this.cameraInfo.applyCharacteristics(characteristics);
                    legacyId = id;
                    break;
                }
            }
            // Stays null when there is no back camera either, for example on a device with only a
            // front camera.
            this.cameraInfo.cameraId = legacyId;
        }
        LOG.info("Camera info: " + this.cameraInfo.toString());

        // The toast is shown before the throw; onCreate catches the exception and only prints it,
        // so the activity stays open with no preview.
        if (this.cameraInfo.cameraId == null) {
            Toast.makeText(this, errorNoCamera, Toast.LENGTH_LONG).show();
            throw new Exception("Camera not found");
        }
        Fragment fragment;
        if (this.cameraInfo.useCamera2) {
            fragment = createCamera2Fragment(this.cameraInfo.cameraId);
        } else {
            LOG.info("Start Legacy Camera");
            // The legacy API takes an integer id, so the id string is parsed; a non-numeric id
            // throws NumberFormatException to the caller.
            fragment = new LegacyCameraConnectionFragment(this, Integer.parseInt(this.cameraInfo.cameraId), this.getLayoutId(), this.getDesiredPreviewSize());
        }
        // replace removes any fragment already in the container, so a later openCamera call swaps
        // the camera shown.
        this.getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        // Passing null instead of savedInstance means the superclass restores no saved state, so
        // the fragment always comes from openCamera.
        super.onCreate(null);
        LOG.debug("onCreate");

        // Keeps the display awake for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);

        Resources resources = this.getResources();
        String errorCamera = resources.getString(R.string.no_camera_permission);
        String errorWriteExternal = resources.getString(R.string.no_write_storage_permission);
        String errorReadExternal = resources.getString(R.string.no_read_storage_permission);

        this.initCloseButton();

        // licenseValid is static, so decoding runs only until one activity in the process
        // succeeds. The decoded text is split on commas: the first field must equal the expected
        // tag, and the second field holds the feature list passed to FeatureLicense.parseLicense.
        if (!FeatureLicense.licenseValid) {
            Bundle Extras = this.getIntent().getExtras();
            String licenseFile = Extras.getString("LICENSE_KEY", "");
            try {
                String server = LicenseDecoder.decode(licenseFile);
                String[] parts = server.split(",");
                if(parts[0].equals("DunaCaptureSDK")) {
                    FeatureLicense.parseLicense(parts[1]);
                    FeatureLicense.licenseValid = true;
                }
                else{
                    FeatureLicense.licenseValid = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                FeatureLicense.licenseValid = false;
            }
        }

        //Lanterna
        ToggleButton onOffFlashlight = findViewById(R.id.onOffFlashlight);
        // The flashlight toggle uses FlashToggleListener, not this activity's own
        // onCheckedChanged.
        onOffFlashlight.setOnCheckedChangeListener(new FlashToggleListener(this));


        // Required permissions by API level: up to P, camera plus write and read storage; from
        // above P up to S_V2, camera and read storage; above S_V2, camera only. If any is missing
        // the activity finishes before openCamera. Example: on API 30 with camera granted but read
        // storage denied, the second branch finishes the activity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            boolean hasCameraPermission = this.checkSelfPermission(this.permissions[0]) == PackageManager.PERMISSION_GRANTED;
            boolean hasReadExternalPermission = this.checkSelfPermission(this.permissions[2]) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                boolean hasWriteExternalPermission = this.checkSelfPermission(this.permissions[1]) == PackageManager.PERMISSION_GRANTED;
                if (!hasCameraPermission || !hasWriteExternalPermission || !hasReadExternalPermission) {
                    LOG.error("The camera and files license are an obligation.");
                    this.finish();
                    return;
                }
            } else if (!hasCameraPermission || !hasReadExternalPermission) {
                LOG.error("The camera and files license are an obligation.");
                this.finish();
                return;
            }
        } else {
            boolean hasCameraPermission = this.checkSelfPermission(this.cameraPermission[0]) == PackageManager.PERMISSION_GRANTED;
            if (!hasCameraPermission) {
                LOG.error("The camera and files license are an obligation.");
                this.finish();
                return;
            }
        }
        // Failures here, including the no-camera case, are only printed.
        try {
            this.openCamera();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Inicia Fragment de Camera2
     * @param cameraId id da câmera
     * @return Fragment da Camera2 configurado para a câmera informada
     */
    public final CameraConnectionFragment createCamera2Fragment(final String cameraId) {
        LOG.info("Start Camera2 API");
        // updatePreviewSize is given as the size callback, so the size the fragment picks lands in
        // previewWidth and previewHeight before the subclass hook runs.
        CameraConnectionFragment fragment = new CameraConnectionFragment(this::updatePreviewSize, this, getLayoutId(), getDesiredPreviewSize());
        fragment.cameraId = cameraId;
        return fragment;
    }

    /**
     * Called once the preview size is known; the legacy path always passes rotation 90, which
     * matches setDisplayOrientation(90) in LegacySurfaceTextureListener.
     */
    public abstract void onPreviewSizeChosen(final Size size, final int rotation);

    /**
     * Layout resource id given to both fragment types.
     */
    public abstract int getLayoutId();

    /**
     * Target size both fragments start from when they choose a preview size.
     */
    public abstract Size getDesiredPreviewSize();

    @Override
    public synchronized void onPause() { // Para a thread da câmera
        LOG.debug("onPause");
        LOG.info("Destroying Image processing thread");

        // quitSafely lets messages already queued finish, and join blocks the UI thread until they
        // have. If join is interrupted the fields keep the old thread, and the next onResume
        // replaces it. onPause and onResume are both synchronized on the activity, so creating and
        // tearing down the thread never overlap.
        if (this.backgroundThread != null) {
            this.backgroundThread.quitSafely();
            try {
                this.backgroundThread.join(); // Aguarda o término de todos os Processos da thread
                this.backgroundThread = null;
                this.backgroundHandler = null;
            } catch (InterruptedException exception) {
                Log.e(LOG.tag, LOG.prefix + "Join CameraActivity's thread failed.\n" + exception.getLocalizedMessage(), exception);
            }
        }
        super.onPause();
    }

    /**
     * Fecha a Activity da Câmera e encerra a Thread criada pela câmera.
     * @param closeButton   botão que realiza o fechamento da câmera
     * @param view          Visão do botão para realizar o callback
     */
    private void closeCamera(ImageButton closeButton, View view) {
        // The button is disabled first so a second click cannot start another join while finish is
        // pending.
        closeButton.setClickable(false);
        if (this.backgroundThread != null) {
            this.backgroundThread.quitSafely();
            try {
                this.backgroundThread.join(); // Aguarda o término de todos os Processos da thread
                this.backgroundThread = null;
                this.backgroundHandler = null;
            } catch (InterruptedException exception) {
                Log.e(LOG.tag, LOG.prefix + "Join CameraActivity's thread failed.\n" + exception.getLocalizedMessage(), exception);
            }
        }
        // RESULT_CANCELED goes back to the caller. The thread is already null when onPause runs
        // after finish, so its teardown there is skipped.
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public synchronized void onResume() { // Inicia a thread da câmera.
        Log.d("DunaCapture", "onResume");

        super.onResume();
        LOG.info("Starting Image processing thread");
        // A new thread and handler are made on every resume; the matching teardown is in onPause.
        this.backgroundThread = new HandlerThread("Image processing thread");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    /**
     * Converte o campo Y do buffer YUV (NV21) +  VU ordenado do formato para buffer fortmado como RGB
     * @param yuv NV21 buffer de entrada
     */
    private void convertNv21ToRgb(final byte[] yuv) {
        // NV21 layout: width*height Y bytes, then interleaved V,U pairs, one pair for each 2x2
        // block. The yuv array must hold at least width*height*3/2 bytes, and rgbBytes at least
        // width*height ints.
        final int width = this.previewWidth;
        final int height = this.previewHeight;
        final int[] rgbBytes = this.rgbBytes;

        final int mask = ImageUtils.ZERO;
        final int uvPrefix = width * height;
        int uvp, yp = 0;

        for (int j = 0; j < height; j++) {
            // Rows j and j+1 share chroma row j>>1. Example for a 4x2 frame: uvPrefix = 8; row 0
            // reads V,U from bytes 8,9 for columns 0 and 1 and from bytes 10,11 for columns 2 and
            // 3; row 1 reads the same four bytes again, because 1>>1 = 0.
            uvp = uvPrefix + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = yuv[yp] & 0xFF;
                // A V,U pair is read on each even column and reused for the odd column after it.
                if ((i & 1) == 0) {
                    v = yuv[uvp++] & 0xFF;
                    u = yuv[uvp++] & 0xFF;
                }
                // yuvToArgb takes u before v, which swaps the V-first order of the stored pairs.
                // yp runs over all width*height pixels, so the output index equals the Y index.
                rgbBytes[yp] = ImageUtils.yuvToArgb(y, u, v);//u v
            }
        }
    }

    /**
     * Converte o campo Y das três matrizes de planos Y U V para o formato RGB
     * @param uvRowStride   tamanho de linha dos planos U e V
     * @param uvPixelStride distância entre pixels dos planos U e V
     */
    private void convertPlanesToRgb(final int uvRowStride, final int uvPixelStride) {
        final byte[] yPlane = this.planeBuffers[0];
        final byte[] uPlane = this.planeBuffers[1];
        final byte[] vPlane = this.planeBuffers[2];

        final int width = this.previewWidth;
        final int height = this.previewHeight;
        final int rowStride = this.rowStride;
        final int[] rgbBytes = this.rgbBytes;

        final int mask = ImageUtils.ZERO;
        int rgbIndex = 0;
        for (int j = 0; j < height; j++) {
            // Y row j starts at rowStride*j. Any padding past width in a row is skipped, because
            // rgbIndex advances only for pixels that are drawn.
            final int p = rowStride * j;
            int uvp = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++, rgbIndex++) {
                int yValue = (yPlane[p + i] & 0xFF);
                // Each chroma sample covers a 2x2 block. Example with uvPixelStride 2: pixel i = 5
                // gives offset (5>>1)*2 = 4, the same as pixel 4.
                int uvOffset = (i >> 1) * uvPixelStride;
                int u = (uPlane[uvp + uvOffset] & 0xFF);
                int v = (vPlane[uvp + uvOffset] & 0xFF);
                rgbBytes[rgbIndex] = ImageUtils.yuvToArgb(yValue, u, v);//u v
            }
        }
    }

    /**
     * Called with processing true and with imageProcessor and imageCleanup set for this frame;
     * processing stays true until imageCleanup runs.
     */
    public abstract void onImageReady();

    /**
     * Acionado quando Frame foi capturado e está pronto para processamento, a função se comporta como um finally.
     * @param image Imagem a ser liberada
     */
    private void releaseImage(final Image image) {
        // Closing the image gives its buffer back to the ImageReader; clearing processing then
        // lets the next frame in.
        if (image != null)
            image.close();

        this.processing = false;

        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        final long MEGABYTE = 1024L * 1024L;
        // availMem is in bytes and is divided down to whole megabytes. Example: exactly
        // 262,144,000 bytes gives 250, which is not below 250, so no collection is requested.
        long availableMemory = memoryInfo.availMem / MEGABYTE;

        if (availableMemory < 250) {
            Log.w("dunacapture", "Memória menor que 250Mb! Forçando o garbage collector para prevenir erro de OutOfMemoryException");
            System.gc();
        }
    }

    public abstract void onFlashChanged();

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean enabled) {

        this.onFlashChanged();
        throw null;
    }

    @Override
    public void onClick(View v) {
        Callback.onClick_enter(v);
        try {
        } finally {
            Callback.onClick_exit();
        }
    }

    @Override
    public synchronized void onDestroy() {
        Log.d("DunaCapture", "onDestroy ");
        super.onDestroy();
    }

    /**
     * Método utilizado para a leitura do buffer do frame, acionado pelo Sistema Android em uma nova retirada de frame
     * @param reader ImageReader de android.media.
     */
    @Override
    public final void onImageAvailable(final ImageReader reader) {
        LOG.debug("Get Available Images");
        // Frames that arrive before the size is known are only logged.
        if (this.previewWidth != 0 && this.previewHeight != 0) {
            // The first frame after the size is known only allocates rgbBytes and is then
            // discarded.
            if (this.rgbBytes == null) {
                this.rgbBytes = new int[this.previewWidth * this.previewHeight];
                LOG.debug("create rgbBytes");
                return;
            }
            // A skipped frame is never acquired; the next acquireLatestImage call discards it
            // together with any other older images.
            if (this.processing) {
                LOG.debug("Frame is being processed");
                return;
            }

            readLatestImage(reader);
        } else {
            LOG.debug("Preview Size: " + this.previewWidth +  "x" + this.previewHeight);
        }
    }

    @Override
    public final void onPreviewFrame(final byte[] bytes, final Camera camera) {
        // Skips new frames while an earlier one is still being handled.
        if (this.processing) {
            LOG.info("Processing Frame");
            return;
        }
        try {
            // The legacy path learns the size from the first frame itself, allocates rgbBytes and
            // reports rotation 90. Unlike the Camera2 path, this first frame is still processed;
            // if reading the parameters fails, the frame is dropped.
            if (this.rgbBytes == null) {
                final Camera.Size size = camera.getParameters().getPreviewSize();
                this.previewHeight = size.height;
                this.previewWidth = size.width;
                this.rgbBytes = new int[this.previewWidth * this.previewHeight];
                this.onPreviewSizeChosen(new Size(size.width, size.height), 90);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        this.processing = true;
        // The NV21 array is kept as it is, not copied; imageCleanup hands the same array back to
        // the camera, so it must not be read after cleanup runs.
        this.planeBuffers[0] = bytes;
        this.rowStride = this.previewWidth;
        this.imageProcessor = () -> {
            this.convertNv21ToRgb(bytes);
        };

        // Handing the buffer back with addCallbackBuffer is what lets the next preview frame
        // arrive, because LegacySurfaceTextureListener registers only one buffer.
        this.imageCleanup = () -> {
            camera.addCallbackBuffer(bytes);
            this.processing = false;
        };
        this.onImageReady();
    }

    @Override
    public final synchronized void onStart() {
        Log.d("DunaCapture", "onStart");
        super.onStart();
    }

    @Override
    public synchronized void onStop() {
        LOG.debug("onStop");
        super.onStop();
    }

    /**
     * Retira o último frame e remove o resto diminuindo o buffer.
     * @param reader ImageReader de android.media.
     */
    public final void readLatestImage(ImageReader reader) {
        Image image = null;
        try{
            // acquireLatestImage returns the newest image and closes the older ones. An
            // OutOfMemoryError leaves image null, so the frame is skipped after the collection
            // request.
            image = reader.acquireLatestImage();
        } catch (OutOfMemoryError error) {
            Log.w("dunacapture", "Memória insuficiente! Forçando a chamada do garbage collector.");
            System.gc();
        }
        if (image == null) {
            LOG.debug("Image == NULL");
            return;
        }

        try {
            // Set before any copying, so the releaseImage call in the catch block is what clears
            // it if a step fails.
            this.processing = true;
            final Image.Plane[] planes = image.getPlanes();
            int p = 0;
            // Each plane is copied so its data stays usable after the image is closed; i and p
            // advance together. ByteBuffer.get throws if fewer bytes remain than the array length,
            // and the catch below handles that.
            for (int i = 0; i < planes.length; ++i) {
                final ByteBuffer buffer = planes[i].getBuffer();
                if (this.planeBuffers[i] == null) {
                    this.planeBuffers[p] = new byte[buffer.capacity()];
                }
                buffer.get(this.planeBuffers[p]);
                p += 1;
            }
            // The Y row stride comes from plane 0; plane 1's row and pixel strides are used for
            // both U and V.
            this.rowStride = planes[0].getRowStride();
            final int uvRowStride = planes[1].getRowStride();
            final int uvPixelStride = planes[1].getPixelStride();
            this.imageProcessor = () -> {
                this.convertPlanesToRgb(uvRowStride, uvPixelStride);
            };
            final Image finalImage = image;

            this.imageCleanup = () -> {
                this.releaseImage(finalImage);
            };
            this.onImageReady();
        } catch (final Exception exception) {
            Log.e(LOG.tag, LOG.prefix + "Exception onImageAvailable!", exception);
            exception.printStackTrace();
            this.releaseImage(image);
        }
    }
}
