/*
 * Hosts a legacy Camera preview on a child SurfaceView, with a transparent overlay view on top
 * that draws a tap-to-focus bracket. The SurfaceHolder callbacks drive the camera's life:
 * surfaceCreated opens the camera and attaches the holder, surfaceChanged records the size and
 * then stops, configures and restarts the preview, and surfaceDestroyed releases the camera and
 * zeroes the size. configureCamera sets sizes, flash, focus, locks and display orientation, and
 * builds a matrix between camera focus-area coordinates and view pixels; focusAt uses its inverse
 * to turn a tap into a focus area. Recording hands the unlocked camera to a MediaRecorder, and
 * releaseRecorder locks it back. onPause and onResume close and reopen the camera, but reopening
 * happens only once a surface size is known.
 */
package com.ralsato.ghostlens.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsato.ghostlens.R;
import com.ralsato.ghostlens.controllers.CameraHelper;
import com.ralsato.ghostlens.media.CameraFacing;
import com.ralsato.ghostlens.media2.ImageProcessor;
import com.ralsato.ghostlens.util.Dimens;
import com.ralsato.ghostlens.util.Logger;
import com.ralsato.ghostlens.util.MessageHelper;
import com.ralsato.ghostlens.util.SettingsStore;
import com.ralsato.ghostlens.util.TraceLog;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one open Camera at a time and listens to its own child SurfaceView's holder, so
 * the surface lifecycle decides when the camera can be opened and configured.
 */
public class CameraSurface extends FrameLayout implements SurfaceHolder.Callback {
    // Focus indicator states
    private static final int FOCUSING = 0;
    private static final int SUCCESS  = 1;
    private static final int FAILED   = 2;
    /**
     * HIDDEN stops the overlay from drawing; stopPreview sets it, and so does the focus runnable
     * once a result has been shown long enough.
     */
    private static final int HIDDEN   = 3;

    private SurfaceView            surfaceView;
    private View                   overlayView;
    private SurfaceHolder          surfaceHolder        = null;
    /**
     * Null whenever no camera is open: releaseCamera clears it, and openCamera leaves it null when
     * Camera.open or setPreviewDisplay fails.
     */
    public  Camera                 camera               = null;
    /**
     * True only after startPreview succeeds; stopPreview and the picture callback clear it, and
     * startPreview does nothing while it is set.
     */
    public  boolean                previewing           = false;
    public  CameraFacing           cameraType           = CameraFacing.BACK;
    /**
     * Stays zero until surfaceChanged reports a positive size, and goes back to zero in
     * surfaceDestroyed; configureCamera and onResume do nothing while either dimension is zero.
     */
    private int                    surfaceWidth         = 0;
    private int                    surfaceHeight        = 0;
    /**
     * Index handed to Camera.open; it stays negative when chooseCameraId finds neither a back nor
     * a front camera.
     */
    private int                    cameraId             = 0;
    private boolean                frontCamera          = false;
    /**
     * Copied from the lock-focus setting in configureCamera; while it is true, focusAt rejects
     * every tap.
     */
    private boolean                focusFixed           = false;
    private int                    focusState           = HIDDEN;
    public  MediaRecorder          mediaRecorder;
    private Paint                  paint                = new Paint();
    private Matrix                 touchMatrix          = new Matrix();
    private Matrix                 inverseTouchMatrix   = new Matrix();
    public  boolean                videoMode            = false;
    /**
     * None of this class's methods set this true; openCamera refuses to switch cameras while it is
     * set, and stopRecording acts only when it is.
     */
    public  boolean                recording            = false;
    public  boolean                canCapture           = false;
    /**
     * The constructor appends the view's tag, so an untagged view logs under "cam-null".
     */
    public  String                 logTag               = "cam-";
    /**
     * Both lists stay null until configureCamera reads the camera parameters; setFlashMode,
     * setFocusMode and focusAt do nothing while they are null.
     */
    private List<String>           supportedFocusModes  = null;
    private List<String>           supportedFlashModes  = null;
    private int                    touchX, touchY;
    /**
     * focusStartTime times the bracket animation; focusEndTime is stamped when the autofocus
     * result arrives and decides when the bracket is hidden.
     */
    private long                   focusStartTime, focusEndTime;
    private Handler                handler;
    private Runnable               focusRunnable;
    private String                 outputPath;
    /**
     * Sensor mounting angle in degrees from CameraInfo; startRecording passes it as the video
     * orientation hint.
     */
    private int                    cameraOrientation;
    private Camera.Size            previewSize;
    private Camera.Size            pictureSize;
    /**
     * Hands the captured JPEG bytes, together with the front-camera flag, to the shared
     * ImageProcessor.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        @SuppressLint("NewApi")
        public void onPictureTaken(byte[] data, Camera camera) {
            ImageProcessor.getInstance().load(data, frontCamera, 1);
            // The camera stops its preview after a picture, so startPreview restarts it and allows
            // the next capture.
            previewing = false;
        }
    };
    /**
     * Degrees last passed to setDisplayOrientation; the touch matrix rotates by the same value.
     */
    private int displayRotation;

    public CameraSurface(Context context) {
        this(context, null);
    }

    public CameraSurface(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the two child views and picks a default camera, but opens nothing; the camera is
     * opened when the surface is created.
     */
    public CameraSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        logTag += getTag();
        surfaceView = new SurfaceView(getContext());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Needed by camera preview on old platform versions; newer versions ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        frontCamera = false;
        // The layout editor has no camera access, so the back-facing constant is used instead of
        // querying the hardware.
        if (isInEditMode()) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            chooseCameraId();
        }

        // Index 0 puts the preview at the bottom, so the overlay added at index 1 draws over it.
        addView(surfaceView, 0);
        overlayView = new View(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                // Nothing is drawn while HIDDEN; in every other state the bracket is drawn around
                // the last tap point.
                if (HIDDEN != focusState) {
                    float scale = getContext().getResources().getDisplayMetrics().density; // Screen density
                    long  delta = System.currentTimeMillis() - focusStartTime;
                    float radius;

                    {
                        // Sizes in pixels; at density 2.0, min is 80.5 and max is 90.5.
                        float min = 40.f * scale + 0.5f;
                        float max = 45.f * scale + 0.5f;
                        radius = min;
                        // Over 500 ms the radius grows from min to max in the first half and
                        // shrinks back in the second, then stays at min; at density 2.0, delta 125
                        // gives percent 0.5 and radius 85.5, and delta 600 clamps to 1 and gives
                        // radius 80.5.
                        if (delta > 0) {
                            float percent = delta / 500.f;
                            if (percent > 1.f)
                                percent = 1;
                            if (percent < 0.5f) {
                                percent *= 2.f;
                                radius = min * (1.f - percent) + max * percent;
                            } else {
                                percent = (percent - 0.5f) * 2.f;
                                radius = min * percent + max * (1.f - percent);
                            }
                        }
                    }

                    // Each side is drawn as two segments that run from the corners to within range
                    // of the centre, leaving a gap in the middle, so the eight lines form four
                    // corner brackets; radius 85 gives range 42.5.
                    float range  = 0.5f * (int) radius;
                    int   radiusI = (int) radius;
                    // Green after a successful focus, red after a failed one, and white while the
                    // focus is still in progress.
                    if (SUCCESS == focusState) {
                        paint.setColor(Color.rgb(20, 231, 21));
                    } else if (FAILED == focusState) {
                        paint.setColor(Color.rgb(244, 67, 54));
                    } else {
                        paint.setColor(Color.WHITE);
                    }

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Dimens.dpToPx(1));
                    int x = touchX;
                    int y = touchY;
                    canvas.drawLine(x - radiusI, y - radiusI, x - range, y - radiusI, paint);
                    canvas.drawLine(x + range, y - radiusI, x + radiusI, y - radiusI, paint);
                    canvas.drawLine(x - radiusI, y + radiusI, x - range, y + radiusI, paint);
                    canvas.drawLine(x + range, y + radiusI, x + radiusI, y + radiusI, paint);
                    canvas.drawLine(x - radiusI, y - radiusI, x - radiusI, y - range, paint);
                    canvas.drawLine(x - radiusI, y + range, x - radiusI, y + radiusI, paint);
                    canvas.drawLine(x + radiusI, y - radiusI, x + radiusI, y - range, paint);
                    canvas.drawLine(x + radiusI, y + range, x + radiusI, y + radiusI, paint);
                }
            }
        };
        addView(overlayView, 1);

        handler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs only because surfaceCreated calls setWillNotDraw(false); all the visible drawing
        // comes from the overlay view.
        super.onDraw(canvas);

    }

    /**
     * Tries the requested mode, then auto (unless auto was the mode requested), then the first
     * supported mode, and leaves the mode unchanged when the list is empty; for example,
     * continuous-video with [fixed, infinity] supported gives fixed. It reads supportedFocusModes,
     * so configureCamera must have filled that list first.
     */
    private void applyFocusMode(Camera.Parameters parameters, String focusMode) {
        if (supportedFocusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        } else if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (!supportedFocusModes.isEmpty()) {
            parameters.setFocusMode(supportedFocusModes.get(0));
        }
    }

    /**
     * Logs the message with the current camera type and sends the exception to Firebase crash
     * reporting.
     */
    private void logError(Exception e, String s) {
        Logger.error(this.logTag, s + " cameraType " + this.cameraType.toString());
        FirebaseCrash.report(e);
    }

    /**
     * Works out the device's natural orientation from its current rotation and configuration:
     * rotation 0 or 180 seen in landscape, or 90 or 270 seen in portrait, means the device is
     * naturally landscape.
     */
    private int getDeviceDefaultOrientation() {
        WindowManager wm          = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Configuration config      = getResources().getConfiguration();
        int           rotation    = wm.getDefaultDisplay().getRotation();
        int           orientation = ((Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation) && Configuration.ORIENTATION_LANDSCAPE == config.orientation || (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) && Configuration.ORIENTATION_PORTRAIT == config.orientation) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        return orientation;
    }

    /**
     * Starts from the sensor orientation and, only on naturally landscape devices, adds 270 for a
     * front camera or 90 for a back camera, modulo 360; a back sensor at 0 on such a device gives
     * 90. The current display rotation is not taken into account.
     */
    private int getImageVideoRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = (info.orientation);
        if (getDeviceDefaultOrientation() != Configuration.ORIENTATION_PORTRAIT) {
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (rotation + 270) % 360;
            } else {
                rotation = (rotation + 90) % 360;
            }
        }
        return rotation;
    }

    /**
     * Returns null when the camera throws, after logging and sending message 1 with the error
     * string; every caller checks for null before using the result.
     */
    private Camera.Parameters getParameters() {
        Camera.Parameters parameters;
        try {
            parameters = this.camera.getParameters();
        } catch (Exception e2) {
            logError(e2, "camera.getParameters() failed!");
            MessageHelper.send(1, Integer.valueOf(R.string.msg_err_get_camera_parameter));
            parameters = null;
        }
        return parameters;
    }

    /**
     * Prefers the back camera and falls back to the front one; when neither exists, cameraId stays
     * negative and cameraType and frontCamera keep their old values.
     */
    private void chooseCameraId() {
        this.cameraId = CameraFacing.BACK.getCameraId();
        if (this.cameraId >= 0) {
            this.cameraType = CameraFacing.BACK;
            this.frontCamera = false;
        } else {
            this.cameraId = CameraFacing.FRONT.getCameraId();
            if (this.cameraId >= 0) {
                this.cameraType = CameraFacing.FRONT;
                this.frontCamera = true;
                return;
            }
            Logger.error(this.logTag, "getCameraId failed!");
        }
    }

    /**
     * Does nothing until both a camera and a positive surface size exist, which is why
     * surfaceChanged and openCamera can both call it safely in any order.
     */
    private void configureCamera() {
        if (this.camera != null && this.surfaceWidth > 0 && this.surfaceHeight > 0) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                this.supportedFocusModes = parameters.getSupportedFocusModes();
                this.supportedFlashModes = parameters.getSupportedFlashModes();
                SettingsStore settingsStore = new SettingsStore();
                // Flash is set only for the back camera in photo mode; when the stored mode is
                // unsupported, the first supported mode is used and written back, so the stored
                // setting matches what the camera actually does.
                if (!this.frontCamera && !this.videoMode && this.supportedFlashModes != null) {
                    String flashMode = settingsStore.getFlashMode();
                    if (this.supportedFlashModes.contains(flashMode)) {
                        parameters.setFlashMode(flashMode);
                    } else if (!this.supportedFlashModes.isEmpty()) {
                        parameters.setFlashMode(this.supportedFlashModes.get(0));
                        settingsStore.setFlashMode(this.supportedFlashModes.get(0));
                        settingsStore.apply();
                    }
                }
                // This one angle both tags captured pictures through setRotation and decides
                // whether the surface width and height must be swapped.
                int rotation = getImageVideoRotation();
                List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
                int w = this.surfaceWidth;
                int h = this.surfaceHeight;
                //如果是横屏 需要转置尺寸
                if (90 == rotation || 270 == rotation) {
                    double ratio = h / (double) w;
                    previewSize = CameraHelper.getInstance().choosePreviewSize(w, parameters.getSupportedPreviewSizes(), ratio);
                    pictureSize = CameraHelper.getInstance().choosePictureSize(supportedPictureSizes, ratio);
                } else {
                    double ratio = w / (double) h;
                    previewSize = CameraHelper.getInstance().choosePreviewSize(h, parameters.getSupportedPreviewSizes(), ratio);
                    pictureSize = CameraHelper.getInstance().choosePictureSize(supportedPictureSizes, ratio);
                }


                parameters.setPreviewSize(previewSize.width, previewSize.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setRotation(rotation);
                parameters.set("orientation", "portrait");
                // Fixed focus is used only when the lock setting is on and the camera supports it;
                // otherwise a continuous mode matching videoMode is requested, with
                // applyFocusMode's fallbacks.
                this.focusFixed = settingsStore.isLockFocus();
                if (this.focusFixed && this.supportedFocusModes != null && this.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else {
                    applyFocusMode(parameters, this.videoMode ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                // The exposure and white-balance locks follow the stored settings, but only where
                // the camera reports that it supports them.
                if (parameters.isAutoExposureLockSupported()) {
                    parameters.setAutoExposureLock(settingsStore.isLockExposure());
                }
                if (parameters.isAutoWhiteBalanceLockSupported()) {
                    parameters.setAutoWhiteBalanceLock(settingsStore.isLockWhiteBalance());
                }
                // Every change above is applied in one setParameters call; if it fails, the error
                // is only logged and orientation setup still continues.
                setCameraParameters(parameters);

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                cameraOrientation = cameraInfo.orientation;

                int displayOrientation;
                int degrees = 0;
                switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
                // For a front camera the result is mirrored: a sensor at 270 with degrees 0 gives
                // (360 - 270) % 360 = 90. A back sensor at 90 gives 90 at degrees 0 and 0 at
                // degrees 90.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayOrientation = (360 - ((degrees + cameraInfo.orientation) % 360)) % 360;
                } else {
                    displayOrientation = ((cameraInfo.orientation - degrees) + 360) % 360;
                }

                this.displayRotation = displayOrientation;

                // If this fails, the error is logged and reported, but displayRotation still holds
                // the computed value that the matrix uses below.
                try {
                    this.camera.setDisplayOrientation(displayOrientation);
                } catch (RuntimeException e) {
                    Logger.error(this.logTag, "setDisplayOrientation(" + displayOrientation + ") failed!");
                    FirebaseCrash.report(e);
                }
                // Maps camera area coordinates (-1000..1000) to view coordinates; the inverse is used for touches
                this.touchMatrix.reset();
                this.touchMatrix.setScale(this.frontCamera ? -1.0f : 1.0f, 1.0f);
                this.touchMatrix.postRotate(this.displayRotation);
                // For a 1080x1920 back-camera surface rotated 90, camera point (0,0) maps to the
                // centre (540,960), and (1000,0) rotates to (0,1000), scales to (0,960) and lands
                // at (540,1920).
                this.touchMatrix.postScale(this.surfaceWidth / 2000.0f, this.surfaceHeight / 2000.0f);
                this.touchMatrix.postTranslate(this.surfaceWidth / 2.0f, this.surfaceHeight / 2.0f);
                this.touchMatrix.invert(this.inverseTouchMatrix);
            }
        }
    }

    /**
     * Stops the preview first, which also hides the focus bracket, and sets the field to null even
     * if release throws.
     */
    private void releaseCamera() {
        if (this.camera != null) {
            Logger.debug(this.logTag, "releaseCamera cameraType " + this.cameraType);
            stopPreview();
            try {
                this.camera.release();
            } catch (Exception e) {
                logError(e, "Camera release failed!");
            }
            this.camera = null;
        }
    }

    /**
     * A rejected parameter set is logged and reported, and the caller carries on.
     */
    private void setCameraParameters(Camera.Parameters parameters) {
        try {
            this.camera.setParameters(parameters);
        } catch (Exception e) {
            logError(e, "camera.setParameters failed!");
        }
    }

    /**
     * Does nothing when the preview is already running or no camera is open; if startPreview
     * throws, previewing stays false, so a later call tries again.
     */
    public final void startPreview() {
        if (!this.previewing && this.camera != null) {

            try {
                this.camera.startPreview();
                this.previewing = true;
                this.canCapture = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Applies to both children, not to this layout itself.
     */
    public final void setViewsVisibility(int visibility) {
        if (this.surfaceView != null) {
            this.surfaceView.setVisibility(visibility);
        }
        if (this.overlayView != null) {
            this.overlayView.setVisibility(visibility);
        }
    }

    /**
     * Ignored while recording or when the requested facing has no camera id. It updates cameraId
     * and frontCamera but not cameraType, and onResume and isBackCamera read cameraType.
     */
    public final void openCamera(CameraFacing cameraFacing) {
        if (!this.recording) {
            int cc = cameraFacing.getCameraId();
            if (cc >= 0) {
                releaseCamera();
                this.cameraId = cc;
                this.frontCamera = cameraFacing.front;

                new StringBuilder("cameraId: ").append(this.cameraId);
                try {
                    this.camera = Camera.open(this.cameraId);
                    this.camera.setPreviewDisplay(this.surfaceHolder);
                } catch (IOException | RuntimeException e) {
                    logError(e, "Open camera failed!");
                    releaseCamera();
                    MessageHelper.showError(Integer.valueOf(R.string.msg_err_open_camera));
                }
                // If Camera.open failed, camera is null here, so configureCamera and startPreview
                // both return without doing anything.
                configureCamera();
                startPreview();
            }
        }
    }

    /**
     * orgX and orgY are view pixels in this layout. Returns false without a camera, with focus
     * locked, while not previewing, without auto focus mode, or when the camera takes no focus
     * areas.
     */
    public final boolean focusAt(float orgX, float orgY) {
        if (this.camera == null || this.focusFixed || !this.previewing || this.supportedFocusModes == null || !this.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return false;
        }
        Camera.Parameters params = getParameters();
        if (params != null && params.getMaxNumFocusAreas() != 0) {
            // The unconverted tap point is kept so the overlay can draw the bracket where the
            // finger was.
            this.touchX = (int) orgX;
            this.touchY = (int) orgY;

            float[] points = {orgX, orgY};

            // Converts the tap into the camera's -1000..1000 area space, using the matrix built in
            // configureCamera.
            this.inverseTouchMatrix.mapPoints(points);

            int x = (int) points[0];
            int y = (int) points[1];
            // A 100-unit square centred on the tap; an edge that crosses ±1000 is moved inward
            // while the size is kept, so x = -980 gives left -1000 and right -900.
            Rect rect = new Rect(x - 50, y - 50, x + 50, y + 50);

            if (rect.left < -1000) {
                rect.left = -1000;
                rect.right = rect.left + 100;
            } else if (rect.right > 1000) {
                rect.right = 1000;
                rect.left = rect.right - 100;
            }

            if (rect.top < -1000) {
                rect.top = -1000;
                rect.bottom = rect.top + 100;
            } else if (rect.bottom > 1000) {
                rect.bottom = 1000;
                rect.top = rect.bottom - 100;
            }

            List<Camera.Area> areaList = new ArrayList<>();
            // Area weights range from 1 to 1000; the same single area is used for focus and, when
            // supported, for metering.
            areaList.add(new Camera.Area(rect, 500));
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areaList);
            }

            params.setFocusAreas(areaList);

            // Auto mode is required for autoFocus; the camera stays in auto after the tap until
            // configureCamera or setFocusMode changes the mode.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.debug(this.logTag, "Set focusArea " + rect.toShortString() + ", focusMode auto");

            setCameraParameters(params);

            // Cancels any scan still in progress so that only the new area is focused.
            this.camera.cancelAutoFocus();

            try {
                this.camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Only a pending focus is updated, so a result that arrives after
                        // stopPreview has set HIDDEN does not bring the bracket back.
                        if (CameraSurface.this.focusState == FOCUSING) {
                            CameraSurface.this.focusState = success ? SUCCESS : FAILED;
                            CameraSurface.this.focusEndTime = System.currentTimeMillis();
                        }
                    }
                });
            } catch (RuntimeException e) {
                logError(e, "camera.autoFocus() failed!");
                return false;
            }
            this.focusState = FOCUSING;
            this.focusStartTime = System.currentTimeMillis();
            // The runnable is built once and reused; stopPreview clears it, so the next tap builds
            // a fresh one.
            if (this.focusRunnable == null) {
                this.focusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // While focusing, it re-posts itself every 16 ms to animate the bracket.
                        // Once a result arrives at T, the next run is within 1 s of T and re-posts
                        // after 1000 ms, and the run after that hides the bracket, so the colour
                        // shows for about a second.
                        if (CameraSurface.this.focusState == FOCUSING) {
                            CameraSurface.this.handler.postDelayed(CameraSurface.this.focusRunnable, 16);
                        } else if (HIDDEN != CameraSurface.this.focusState) {
                            if (CameraSurface.this.focusEndTime + 1000 < System.currentTimeMillis()) {
                                CameraSurface.this.focusState = HIDDEN;
                            } else {
                                CameraSurface.this.handler.postDelayed(CameraSurface.this.focusRunnable, 1000);
                            }
                        }
                        CameraSurface.this.overlayView.invalidate();
                    }
                };
            }
            this.handler.postDelayed(this.focusRunnable, 16);
            this.overlayView.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Hands the camera to a new MediaRecorder and prepares it, returning true only after prepare
     * succeeds; it does not call start. Sources must be set before setProfile and output settings,
     * and prepare comes last.
     */
    public final boolean startRecording(String outPath, int duration) {
        this.mediaRecorder = new MediaRecorder();
        this.outputPath = outPath;
        // The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks it
        // again.
        this.camera.unlock();
        this.mediaRecorder.setCamera(this.camera);
        try {
            this.mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        TraceLog.trace(CameraSurface.this.logTag, "MediaRecorder got info " + what);
                        // Reaching the duration or file-size limit only posts event 1, with no
                        // payload; it does not stop the recorder here.
                        MessageHelper.postEvent(1, null);
                    }
                }
            });
            CamcorderProfile cp = CameraHelper.getInstance().getCamcorderProfile(this.cameraId);
            // Without a camcorder profile the recorder is left unconfigured and false is returned.
            if (cp == null) {
                return false;
            }
            this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            this.mediaRecorder.setProfile(cp);
            this.mediaRecorder.setOutputFile(outPath);
            // The duration argument, in seconds, is multiplied by 1000 to get the milliseconds passed
            // to setMaxDuration. When the limit is reached, the info listener posts event 1.
            this.mediaRecorder.setMaxDuration(duration * 1000);
            this.mediaRecorder.setOrientationHint(this.cameraOrientation);
            this.mediaRecorder.prepare();
            return true;
        } catch (IllegalStateException | IOException e) {
            MessageHelper.showError(getContext().getString(R.string.msg_err_prepare_media_recorder) + e);
            logError(e, "Prepare mediaRecorder");
            releaseRecorder();
            return false;
        }
    }

    /**
     * Acts only while previewing. previewing is cleared in finally even if the camera throws, and
     * then the bracket is hidden and its scheduled updates are removed.
     */
    public final void stopPreview() {
        if (this.previewing) {
            Logger.debug(logTag, "stopCameraPreview cameraType " + this.cameraType);
            try {
                this.camera.cancelAutoFocus();
                this.camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.previewing = false;
            }
            this.focusState = HIDDEN;
            if (this.handler != null) {
                this.handler.removeCallbacks(this.focusRunnable);
                this.focusRunnable = null;
                this.overlayView.invalidate();
            }
        }
    }

    /**
     * Reads cameraType, which chooseCameraId sets but openCamera does not.
     */
    public final boolean isBackCamera() {
        return this.cameraType == CameraFacing.BACK;
    }

    /**
     * Releases the camera, so onResume or surfaceCreated must open it again.
     */
    public final void onPause() {
        Logger.debug(this.logTag, "onPause cameraType " + this.cameraType);
        releaseCamera();
    }

    /**
     * Reopens only when a surface size is known; otherwise surfaceCreated opens the camera and
     * surfaceChanged configures it.
     */
    public final void onResume() {
        Logger.debug(this.logTag, "onResume cameraType " + this.cameraType);
        if (surfaceWidth != 0 && surfaceHeight != 0) {
            openCamera(this.cameraType);
        }
    }

    /**
     * reset and release free the recorder, and lock returns the camera to this view so the preview
     * and parameters can be used again.
     */
    public final void releaseRecorder() {
        if (this.mediaRecorder != null) {
            this.mediaRecorder.reset();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            this.camera.lock();
        }
    }

    /**
     * The output path is passed on only when stop succeeds, so a failed stop posts a null path. In
     * all cases the recorder is released and event 3 (front) or 2 (back) is posted.
     */
    public final void stopRecording() {
        if (this.recording) {
            String outputPath = null;
            try {
                this.mediaRecorder.setOnErrorListener(null);
                this.mediaRecorder.setOnInfoListener(null);
                this.mediaRecorder.setPreviewDisplay(null);
                this.mediaRecorder.stop();
                outputPath = this.outputPath;
            } catch (Exception e) {
                MessageHelper.showError(getContext().getString(R.string.msg_err_start_media_recorder) + ' ' + e.getLocalizedMessage());
                FirebaseCrash.report(e);
            } finally {
                this.recording = false;
                releaseRecorder();
                MessageHelper.postEvent(this.frontCamera ? 3 : 2, outputPath);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(this.logTag, "surfaceCreated cameraType " + this.cameraType);
        // Lets this FrameLayout's own onDraw run; layouts skip drawing by default.
        setWillNotDraw(false);
        // Tries again to find a camera when the earlier search failed, and gives up quietly if
        // there is still none.
        if (this.cameraId < 0) {
            chooseCameraId();
            if (this.cameraId < 0) {
                return;
            }
        }
        releaseCamera();
        try {
            // Opens the camera and attaches the holder but neither configures nor starts the
            // preview; surfaceChanged does that once the size is known.
            this.camera = Camera.open(this.cameraId);
            this.camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Logger.debug(this.logTag, "surfaceChanged w " + w + ", h " + h);
        // Non-positive dimensions keep the previous size, but the preview is still restarted below
        // with that size.
        if (w > 0 && h > 0) {
            this.surfaceWidth = w;
            this.surfaceHeight = h;
        }
        if (holder.getSurface() != null && this.camera != null) {
            // The preview must be stopped before parameters such as the preview size can change,
            // and then restarted with the new settings.
            stopPreview();
            configureCamera();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(this.logTag, "surfaceDestroyed cameraType " + this.cameraType);
        releaseCamera();
        // Zeroing the size stops onResume from reopening the camera before a new surface exists.
        this.surfaceHeight = 0;
        this.surfaceWidth = 0;
    }

    /**
     * Returns width/height on naturally portrait devices and height/width otherwise, using the
     * current display metrics; a 1080x1920 phone in portrait gives 0.5625.
     */
    public float getDisplayRatio() {
        if (Configuration.ORIENTATION_PORTRAIT == getDeviceDefaultOrientation()) {
            return getContext().getResources().getDisplayMetrics().widthPixels / (float) getContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            return getContext().getResources().getDisplayMetrics().heightPixels / (float) getContext().getResources().getDisplayMetrics().widthPixels;
        }
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    /**
     * A null mode means off in video mode or the stored setting in photo mode. An unsupported mode
     * is ignored without any message, and the chosen mode is not saved to settings.
     */
    public void setFlashMode(String mode) {
        if (this.camera != null && this.supportedFlashModes != null) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                String flashMode;
                if (mode == null) {
                    if (videoMode) {
                        flashMode = "off";
                    } else {
                        flashMode = new SettingsStore().getFlashMode();
                    }
                } else {
                    flashMode = mode;
                }

                if (this.supportedFlashModes.contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    Logger.debug(this.logTag, "Set flash mode " + flashMode);
                    setCameraParameters(parameters);
                }
            }
        }
    }

    /**
     * Goes through applyFocusMode's fallbacks, so the mode logged and applied can differ from the
     * one requested.
     */
    public void setFocusMode(String focusMode) {
        if (this.camera != null && this.supportedFocusModes != null) {
            Camera.Parameters params = getParameters();
            if (params != null) {
                applyFocusMode(params, focusMode);
                Logger.debug(this.logTag, "Set focusMode " + params.getFocusMode());
                setCameraParameters(params);
            }
        }
    }
}
