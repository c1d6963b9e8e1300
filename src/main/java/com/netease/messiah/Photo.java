/*
 * Lets the user take a photo or pick one from the gallery, crops it, shrinks it to a size limit
 * and passes the saved JPEG path to native code through OnGetPhotoPathCallback. The constructor
 * publishes the static instance, initPath prepares folders and temp files, and selectPhoto shows
 * the choice dialog. The activity must then route its results into onActivityResult, which drives
 * the chain. A camera or gallery result starts a Crop into m_cropFile, and the crop result is
 * decoded with subsampling, scaled, compressed and written under m_pick_root. The capture and crop
 * files, the square flag and the photo number stay in fields between these asynchronous steps.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class Photo {

    public static Photo instance;
    private static Activity m_activity;

    /**
     * Folder for the finished photo-n.jpg files; it is null until initPath sets it.
     */
    private String m_pick_root = null;
    /**
     * Camera output target. Its name is fixed when initPath runs, so every capture reuses it, and
     * selectPhoto deletes it first.
     */
    private File m_captureFile = null;
    private File m_cropFile = null;
    private String FILE_PROVIDER = null;
    /**
     * Stays false unless initPath manages to create the needed folders. While it is false,
     * selectPhoto answers at once with an empty path and a 0x0 size.
     */
    private boolean m_enable = false;
    /**
     * Set on each selectPhoto call: true crops to a square, false keeps the source image's aspect
     * ratio.
     */
    private boolean m_asSquare = true;
    /**
     * Used both for the subsampled decode and for the final scale; only setMaxClipSize changes
     * these limits.
     */
    private int m_maxWidth = 1024;
    private int m_maxHeight = 1024;
    /**
     * Replaced in the constructor by a value derived from this object's hash code;
     * onActivityResult compares requestCode against it.
     */
    private int REQUEST_CAPTURE = 1;
    /**
     * Incremented by each enabled selectPhoto, so the first saved photo is photo-2.jpg and each
     * later one gets a new name.
     */
    private int m_no = 1;

    static {
        System.loadLibrary("Game");
    }

    public Photo(Activity activity) {
        m_activity = activity;
        instance = this;
        this.REQUEST_CAPTURE = Math.abs(this.hashCode());
        Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", this.REQUEST_CAPTURE));
        // Runs only when both the device and the app's target SDK are Android N or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && m_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            detectFileUriExposure();
        }
    }

    public static Photo getInstance() {
        Log.d("Messiah Photo", "getInstance");
        if (null == instance) {
            Log.d("Messiah Photo", "instance is null");
        }
        return instance;
    }

    public void detectFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder. detectFileUriExposure();
    }

    public native static void NativeRegisterClass();

    public native static void OnGetPhotoPathCallback(String photo_path, int width, int height);

    public void initialize() {
        NativeRegisterClass();
    }

    /**
     * Static, but it works on instance, so a Photo must have been constructed first or this throws
     * a NullPointerException.
     */
    public static void initPath(String external_path) {
        instance.m_enable = true;
        instance.m_pick_root = external_path + "/LocalData/capture_img";
        Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", instance.m_pick_root));

        final File filedir;
        // Below Android 11 the capture file goes under external_path. From Android 11 on it goes
        // into the public Pictures folder instead, while finished photos still go under
        // m_pick_root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            filedir = new File(instance.m_pick_root);
        } else {
            //android 11.0 之后需要这样写
            filedir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        // The result of mkdirs is ignored; existence is checked again instead, and a failure
        // disables the feature.
        if (!filedir.exists()) {
            filedir.mkdirs();
            if (!filedir.exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", filedir.getPath()));
            }
        }

        if (!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
            if (!m_activity.getCacheDir().exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", m_activity.getCacheDir().getPath()));
            }
        }

        if (instance.m_enable) {
            // The timestamp is taken once here, so the capture file name stays the same until
            // initPath runs again.
            CharSequence timeStamp = DateFormat.format("yyyyMMdd_HH_mm_ss", Calendar.getInstance(Locale.getDefault()));
            String imageFileName = "messiah_capture_" + timeStamp + ".jpg";
            instance.m_captureFile = new File(filedir, imageFileName);

            // The crop output sits in the app cache under a fixed name. It is deleted before each
            // dialog and after each saved photo.
            instance.m_cropFile = new File(m_activity.getCacheDir(), "cropped");
            Log.d("Messiah Photo", String.format("Photo capture file: %s", instance.m_captureFile.getPath()));
        }
    }

    public void setMaxClipSize(int width, int height) {
        // Both sizes must be positive for either to change; otherwise the previous limits stay.
        if (width > 0 && height > 0) {
            m_maxWidth = width;
            m_maxHeight = height;
        }
    }

    public void selectPhoto(boolean asSquare) {
        Log.d("Messiah Photo", String.format("Photo selectPhoto"));

        // Native code still gets a callback, with an empty path and 0x0, when initPath has not
        // enabled the feature.
        if (false == m_enable) {
            OnGetPhotoPathCallback("", 0, 0);
            return;
        }
        m_no = m_no + 1;
        m_asSquare = asSquare;

        // Built on the calling thread but shown on the UI thread below. Back does not dismiss it,
        // so only its three buttons close it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity, R.style.MessiahAlertDialogStyle)
                .setTitle(R.string.messiah_pick_image)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(R.string.messiah_pick_from_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera writes straight into m_captureFile through EXTRA_OUTPUT, so
                        // onActivityResult reads that file and not the returned intent.
                        Uri uriFromFile = getUriFromFile(m_captureFile);
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(m_activity.getPackageManager()) != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromFile);
                            Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
                            // If no camera app resolves, nothing is launched and no callback
                            // reaches native code.
                            m_activity.startActivityForResult(takePictureIntent, REQUEST_CAPTURE);
                        }
                    }
                })
                .setNeutralButton(R.string.messiah_pick_from_library, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
                        // Crop starts the picker under its own request code, which
                        // onActivityResult matches as Crop.REQUEST_PICK.
                        Crop.pickImage(m_activity);
                    }
                })
                .setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
                    // Cancel sends no OnGetPhotoPathCallback.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Old temp files are removed before the dialog, so a stale capture file cannot
                // pass the existence check in onActivityResult.
                if (m_cropFile.exists()) m_cropFile.delete();
                if (m_captureFile.exists()) m_captureFile.delete();
                builder.create().show();
            }
        });
    }

    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Subsampling applies only when the image exceeds the request in both dimensions. For
        // example, 4000x3000 with a 1024x1024 request gives halves of 2000x1500. At 1 both 1500
        // and 2000 are >= 1024, so the value doubles to 2. Then 750 < 1024 stops the loop, so it
        // returns 2 and the decode comes out at 2000x1500.
        if (height > reqHeight && width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("Messiah Photo", String.format("inSampleSize: %d", inSampleSize));
        return inSampleSize;
    }

    public static Crop cropWithAspect(Context context, Uri source, Crop crop) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes bounds only. The reported width and height become the crop
        // aspect, so the crop keeps the original ratio.
        InputStream inputStream = context.getContentResolver().openInputStream(source);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return crop.withAspect(options.outWidth, options.outHeight);
    }

    public static Bitmap decodeSampledBitmapFromUri(
            Context context, Uri source, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = context.getContentResolver().openInputStream(source);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        // The first decode consumes the stream, so a second stream is opened for the real,
        // subsampled decode. The result can be null for data that cannot be decoded.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        inputStream = context.getContentResolver().openInputStream(source);
        Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bm;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent res) {
        Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
        // Returns true for the three request codes it handles, whatever the result code, and false
        // otherwise so the caller can pass the result on.
        if (requestCode == REQUEST_CAPTURE) {
            Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE %d", resultCode));
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Messiah Photo", String.format("Photo CAPTURE: " + m_captureFile.getAbsolutePath() + "; " + m_cropFile.getAbsolutePath()));
                try {
                    // The camera's result intent is not used; the photo is read from
                    // m_captureFile, through a FileProvider URI on Android N and later.
                    if (m_captureFile.exists() && m_cropFile != null) {
                        Uri source = getUriFromFile(m_captureFile);
                        Uri destination = Uri.fromFile(m_cropFile);
                        if (source != null && destination != null) {
                            Crop crop = new Crop(source).output(destination);
                            if (crop != null) {
                                // Square or original-aspect crop, as chosen by the last
                                // selectPhoto.
                                if (m_asSquare) {
                                    crop = crop.asSquare();
                                } else {
                                    crop = cropWithAspect(m_activity, source, crop);
                                }
                            }
                            if (crop != null) {
                                crop.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (requestCode == Crop.REQUEST_PICK) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Messiah Photo", String.format("Photo PICK: " + m_cropFile.getAbsolutePath()));
                try {
                    if (m_cropFile != null && res != null) {
                        // A gallery pick arrives as the intent's data URI. A null intent or a null
                        // URI means no crop starts.
                        Uri source = res.getData();
                        Uri destination = Uri.fromFile(m_cropFile);
                        if (source != null && destination != null) {
                            Crop crop = new Crop(source).output(destination);
                            if (crop != null) {
                                if (m_asSquare) {
                                    crop = crop.asSquare();
                                } else {
                                    crop = cropWithAspect(m_activity, source, crop);
                                }
                            }
                            if (crop != null) {
                                crop.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d("Messiah Photo", String.format("Photo REQUEST_CROP %d", resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = Crop.getOutput(res);
                    // Decoded first with power-of-two subsampling to bound memory, then scaled
                    // exactly below.
                    Bitmap oldBitmap = decodeSampledBitmapFromUri(m_activity, uri, m_maxWidth, m_maxHeight);
                    if (null == oldBitmap) {
                        // A crop that cannot be decoded ends the flow without a callback to native
                        // code.
                        return true;
                    }
                    String photoName = String.format("photo-%d.jpg", m_no);
                    File photo_file = new File(m_pick_root, photoName);
                    // An existing file of the same name is replaced; otherwise its folder is
                    // created if missing.
                    if (photo_file.exists()) {
                        photo_file.delete();
                    } else {
                        File photo_file_path = photo_file.getParentFile();
                        if (!photo_file_path.exists()) {
                            photo_file_path.mkdirs();
                        }
                    }
                    String photo_path = photo_file.getAbsolutePath();
                    int bw = oldBitmap.getWidth();
                    int bh = oldBitmap.getHeight();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d",
                            bw,
                            bh, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? oldBitmap.getRowBytes() * oldBitmap.getHeight() : oldBitmap.getByteCount()));
                    // Scaled down into the limits, keeping the aspect: a 2000x1500 decode with
                    // 1024 limits becomes 1024x768.
                    float scale = Math.min(1.0f, Math.min((float) m_maxWidth / bw, (float) m_maxHeight / bh));
                    int ow = Math.round(bw * scale);
                    int oh = Math.round(bh * scale);
                    int quality = 100;
                    // Limits of 256 or less keep quality at 100. Above that S exceeds A, so the
                    // formula never divides by zero. With 1024x1024 limits and a 1024x768 result,
                    // Q = 0.3/(1048576-65536)*(65536-786432)+1, which is about 0.78, so quality is
                    // about 78. Q is clamped to 0.7..1.0 before use.
                    if (m_maxWidth > 256 && m_maxHeight > 256) {
                        // JPEG quality falls linearly from 100 at 256x256 towards 70 at the clip size
                        final double T = 0.3, A = 65536.0, M = 0.7, N = 1.0;
                        double S = m_maxWidth * m_maxHeight, D = ow * oh;
                        double Q = T / (S - A) * (A - D) + N;
                        quality = (int) (100.0 * Math.min(N, Math.max(M, Q)));
                    }
                    Bitmap bitmap = Bitmap.createScaledBitmap(oldBitmap, ow, oh, true);
                    // createScaledBitmap can return the source itself when the size is unchanged.
                    // The source is therefore recycled only when the scaled bitmap is a different
                    // object.
                    if (null != oldBitmap && !oldBitmap.equals(bitmap) && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    FileOutputStream fos = new FileOutputStream(photo_file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    if (null != bitmap && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    // The file size is read from the open stream before it is closed.
                    Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d", photo_path, ow, oh, quality, fos.getChannel().size()));
                    fos.close();
                    // Native code gets the saved path and the scaled width and height; both temp
                    // files are deleted after this callback.
                    OnGetPhotoPathCallback(photo_path, ow, oh);
                    if (m_captureFile.exists()) m_captureFile.delete();
                    if (m_cropFile.exists()) m_cropFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // A crop error is only logged, and no callback is made.
                Log.d("Messiah Photo", String.format("Photo Crop Error: " + Crop.getError(res).getMessage()));
            }
            return true;
        }
        return false;
    }

    private Uri getUriFromFile(File file) {
        Uri uriFromFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus .provider, computed once. It must match a
            // FileProvider declared for the app, and the file must lie in one of that provider's
            // configured paths, or getUriForFile throws.
            if (null == FILE_PROVIDER) {
                FILE_PROVIDER = m_activity.getPackageName() + ".provider";
            }
            uriFromFile = FileProvider.getUriForFile(m_activity, FILE_PROVIDER, file);
        } else {
            uriFromFile = Uri.fromFile(file);
        }
        return uriFromFile;
    }
}
