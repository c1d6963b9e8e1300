/*
 * Opens a camera2 device asynchronously and streams YUV_420_888 frames from an ImageReader,
 * converting each frame to NV21 before handing it to onPreviewFrame. onResume picks the camera and
 * size and creates the reader synchronously; openCamera's onOpened then leads to startPreview,
 * createCaptureSession and, in onConfigured, a repeating preview request. The reader from the
 * latest onResume marks the current open: a callback that finds a different reader, or a cleared
 * camera, drops out. onPause closes the session, the device and the reader, in that order. All
 * callbacks run on the looper of the thread that called onResume.
 */
package com.netease.messiah.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;

/** Camera preview through android.hardware.camera2, from API 21 on. */
@SuppressLint("NewApi")
public class Camera2Loader extends CameraLoader {

    private static final String TAG = "Messiah Camera2Loader";

    private final Activity mActivity;
    private final CameraManager mCameraManager;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;
    private String mCameraId;

    public Camera2Loader(Activity activity) {
        mActivity = activity;
        mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onResume(int width, int height) {
        mWidth = width;
        mHeight = height;
        try {
            mCameraId = cameraId(mFacingFront);
            // With no camera at all it returns before creating the reader, so isOpen stays false.
            if (mCameraId == null) {
                return;
            }
            StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(mCameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] supported = map.getOutputSizes(ImageFormat.YUV_420_888);
            int[][] sizes = new int[supported.length][];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = new int[] { supported[i].getWidth(), supported[i].getHeight() };
            }
            // Same nearest-size rule as Camera1Loader: the smallest sum of width and height
            // differences, the first one on ties.
            Size size = supported[nearestSize(sizes, width, height)];
            // Room for two images; each acquired image must be closed, or acquiring a third throws
            // IllegalStateException.
            mImageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // acquireLatestImage drops older queued images so a slow listener gets the
                    // newest frame; it returns null when nothing is queued.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    if (onPreviewFrame != null) {
                        onPreviewFrame.invoke(toNv21(image), image.getWidth(), image.getHeight());
                    }
                    // Hands the buffer back to the reader's pool of two.
                    image.close();
                }
            }, null);
            // Captured so onOpened can tell whether a later onPause or onResume has replaced the
            // reader.
            final ImageReader reader = mImageReader;
            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Paused while this camera was opening: it is no longer wanted.
                    if (reader != mImageReader) {
                        camera.close();
                        return;
                    }
                    mCamera = camera;
                    // mCamera is set first because startPreview returns early without it.
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The reader stays, so isOpen remains true and switchCamera will still pause
                    // and reopen.
                    camera.close();
                    mCamera = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "camera error " + error);
                    camera.close();
                    mCamera = null;
                }
            }, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "onResume", e);
        }
    }

    private void startPreview() {
        // onPause may have cleared either one before this runs.
        if (mCamera == null || mImageReader == null) {
            return;
        }
        try {
            mCamera.createCaptureSession(Collections.singletonList(mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // onPause may have closed the device while the session was being
                            // configured.
                            if (mCamera == null) {
                                return;
                            }
                            mSession = session;
                            try {
                                CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(mImageReader.getSurface());
                                // Repeats until the session closes; no capture listener is needed
                                // because frames arrive through the reader.
                                session.setRepeatingRequest(builder.build(), null, null);
                            } catch (CameraAccessException e) {
                                Log.e(TAG, "setRepeatingRequest", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "onConfigureFailed");
                        }
                    }, new Handler(Looper.myLooper()));
        } catch (CameraAccessException e) {
            Log.e(TAG, "createCaptureSession", e);
        }
    }

    @Override
    public void onPause() {
        // The session is closed before the device and the reader it uses.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    @Override
    protected boolean isOpen() {
        // The reader exists from onResume on, while mCamera appears only once onOpened runs, so a
        // camera that is still opening already counts as open for switchCamera.
        return mImageReader != null;
    }

    @Override
    public boolean hasMultipleCamera() {
        try {
            return mCameraManager.getCameraIdList().length > 1;
        } catch (CameraAccessException e) {
            // When the camera list cannot be read, the device counts as having a single camera.
            return false;
        }
    }

    @Override
    public int getCameraOrientation() {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            return frameRotation(mActivity, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                    characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT);
        } catch (CameraAccessException e) {
            // Reports 0 when the camera cannot be queried.
            return 0;
        }
    }

    /** The first camera whose lens faces as asked, else the first camera, null with none. */
    private String cameraId(boolean front) throws CameraAccessException {
        int facing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        String[] ids = mCameraManager.getCameraIdList();
        for (String id : ids) {
            Integer lens = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING may be null; such cameras are skipped.
            if (lens != null && lens == facing) {
                return id;
            }
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /** YUV_420_888 to NV21: the Y rows, then V and U interleaved at half resolution. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The full Y plane plus a quarter-size plane each for V and U: for 4x2 that is 8 + 2 + 2 =
        // 12 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            // The row stride can exceed the width because of padding, so each row is positioned on
            // its own and only width bytes are copied.
            y.position(row * planes[0].getRowStride());
            y.get(nv21, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        // U's row and pixel strides index both chroma planes.
        int rowStride = planes[1].getRowStride();
        int pixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Example: with rowStride 8 and pixelStride 2, row 1, column 3 reads index 14 of
                // each plane.
                int i = row * rowStride + col * pixelStride;
                // NV21 puts V before U in each pair.
                nv21[pos++] = v.get(i);
                nv21[pos++] = u.get(i);
            }
        }
        return nv21;
    }
}
