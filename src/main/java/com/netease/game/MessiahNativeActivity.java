/*
 * Hosts the native game engine as a full-screen landscape activity and gives the engine static
 * helpers for device queries, storage, asset and expansion-file extraction, permissions, patch
 * dialogs and vibration. onCreate must run first, because it sets the static instance and builds
 * the helper objects that every later call relies on; the engine is registered only after they
 * exist. Lifecycle callbacks are forwarded to the channel object and pause or resume the light
 * sensor and tilt listener. Lazy guards cache device info, the data directory and the
 * expansion-file indexes. Extraction methods share one buffer and report per-file results back to
 * Platform.
 */
package com.netease.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.netease.messiah.CCChat;
import com.netease.messiah.CCLive;
import com.netease.messiah.Channel;
import com.netease.messiah.Dump;
import com.netease.messiah.Font;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.NGPush;
import com.netease.messiah.Photo;
import com.netease.messiah.Photographer;
import com.netease.messiah.Platform;
import com.netease.messiah.R;
import com.netease.messiah.Record;
import com.netease.messiah.Social;
import com.netease.messiah.Sound;
import com.netease.messiah.SplashDialog;
import com.netease.messiah.SystemInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MessiahNativeActivity extends MessiahNativeActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener
{
	
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
	 * 0 to 2 map to short names, 3 means the caller gave a full permission id.
	 */
	private static final int REQUEST_RECORDING = 0;
	
	private static final int REQUEST_CAMERA = 1;
	
	private static final int REQUEST_STORAGE = 2;
	
	private static final int REQUEST_OTHER = 3;
	
	private static String TAG = "Messiah Native Activity";
	
	/**
	 * Tilt listener that updates mOrientation; disabled in onPause and onDestroy, enabled again in
	 * onResume when the device can detect orientation.
	 */
	private static OrientationEventListener mOrientationListener;
	
	/**
	 * Set in onCreate before anything else uses it; every static helper reaches the activity
	 * through this field, so none may run before onCreate.
	 */
	private static MessiahNativeActivity instance;
	
	private static Channel channel;
	private static Dump dump;
	private static Platform platform;
	private static SystemInterface systemInterface;
	private static MessiahWebView webview;
	private static CCChat ccChat;
	private static CCLive ccLive;
	private static Photo photo;
	private static Photographer photographer;
	private static Sound sound;
	private static Font font;
	private static Social social;
	private static Record record;
	private static NGPush ngPush;
	
	/**
	 * Filled once by getDeviceInfo; deviceInfoGuard keeps the EGL probe and the cpuinfo read from
	 * running again.
	 */
	private static Map<String, String> deviceInfo;
	private static boolean deviceInfoGuard;
	/**
	 * Cached result of locateAppFileDirectory; appFileDirectoryGuard marks it as filled and
	 * ensures Photo.initPath is called only once.
	 */
	private static String appFileDirectory = "";
	private static boolean appFileDirectoryGuard;
	
	/**
	 * When true, assets are extracted only if the stamp file differs from the build tag; when
	 * false, every unzipAssets call extracts again.
	 */
	private static boolean unzipAssetOnce;
	private static String UNZIP_ASSET_STAMP = "messiah_unzip_tag";
	
	/**
	 * Open expansion archives used by unzipObbFile; opened by initObb and closed by finishUnzip.
	 */
	private static ZipFile mainObbFile;
    private static ZipFile patchObbFile;
	
	private static boolean obbMpkInit;
	/**
	 * Per-entry data offsets and stored sizes inside the main and patch expansion files, keyed by
	 * entry name; each map stays null unless its file holds a Resources.mpkinfo entry.
	 */
	private static Map<String, Long> obbMpkMainFileOffset;
	private static Map<String, Long> obbMpkMainFileSize;
	private static String obbMpkMainPath;
	private static Map<String, Long> obbMpkPatchFileOffset;
	private static Map<String, Long> obbMpkPatchFileSize;
	private static String obbMpkPatchPath;
	
	/**
	 * One 512 KiB (0x80000 = 524288 bytes) copy buffer shared by every extraction method, so two
	 * extractions must not run at the same time.
	 */
	private static byte[] unzipbuffer = new byte[0x80000];
	
	private static boolean obbInit;
	private static final String OBB_PATH_PREFIX = "/Android/obb/";
	
	private static String APP_FILE_DIRECTORY_STAMP = "messiah_app_file_directory";
	/**
	 * 1 GiB; the app's external files directory is taken only if at least this much space is free.
	 */
	private static long EXPECT_FREE_SPACE = 1024L * 1024L * 1024L;
	
	private static SensorManager sensorManager;
	private static Sensor illuminanceSensor;
	
	/**
	 * 0 gives the patch alert a cancel button; any other value makes it non-cancelable with only
	 * the confirm button.
	 */
	private static int alertStyle;
	private static AlertDialog alertdialog;

	/**
	 * Replaced in onCreate with the app's real target SDK, which queryPermission uses to choose
	 * how it checks grants.
	 */
	private static int targetSdkVersion = 19;
	
	/**
	 * Starts at 4 and becomes 3 when the display opens at ROTATION_270 or the device is tilted
	 * into the 45 to 135 degree range.
	 */
	private static int mOrientation = 4;
	
	/**
	 * Last root view size sent to the engine; the layout listener compares against it so only real
	 * size changes are reported.
	 */
	private static int rootViewHeight = 0;
	private static int rootViewWidth = 0;
	
	/**
	 * Order matters: native class registration comes first, the instance is stored before
	 * locateAppFileDirectory reads it, and NativeRegisterActivity runs last, once every helper and
	 * listener exists.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		NativeRegisterClass();
		
		MessiahNativeActivity.instance = this;
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setNavigationBarVisibility();

        handleNotch();
		
		// Runs the directory search once for the splash screen; it also writes the stamp file, so
		// the later getAppFileDirectory call reuses the same directory.
		SplashDialog.initPath(MessiahNativeActivity.instance.locateAppFileDirectory());
		
		MessiahNativeActivity.targetSdkVersion = MessiahNativeActivity.instance.getApplicationInfo().targetSdkVersion;
		
		MessiahNativeActivity.channel = new Channel(this);
		// The channel is preinitialized and initialized before all other helpers; its
		// isInitialized flag later decides whether the light sensor is registered.
		MessiahNativeActivity.channel.preinitialize();
		MessiahNativeActivity.channel.initialize();
		
		MessiahNativeActivity.dump = new Dump(this);
		MessiahNativeActivity.dump.initialize();
		
		MessiahNativeActivity.platform = new Platform(this);
		MessiahNativeActivity.platform.initialize();
		
		MessiahNativeActivity.systemInterface = new SystemInterface(this, MessiahNativeActivity.platform);
		MessiahNativeActivity.systemInterface.initialize();
		
		MessiahNativeActivity.webview = new MessiahWebView(this);
		MessiahNativeActivity.webview.initialize();
		
		MessiahNativeActivity.ccChat = new CCChat(this);
		MessiahNativeActivity.ccChat.initialize();
		
		MessiahNativeActivity.ccLive = new CCLive(this);
		MessiahNativeActivity.ccLive.initialize();
		
		MessiahNativeActivity.photo = new Photo(this);
		MessiahNativeActivity.photo.initialize();
		
		MessiahNativeActivity.photographer = new Photographer(this);
		MessiahNativeActivity.photographer.initialize();
		
		MessiahNativeActivity.sound = new Sound(this);
		MessiahNativeActivity.sound.initialize();
		
		MessiahNativeActivity.font = new Font(this);
		MessiahNativeActivity.font.initialize();
		
		MessiahNativeActivity.social = new Social(this);
		MessiahNativeActivity.social.initialize();
		
		MessiahNativeActivity.record = new Record(this);
		MessiahNativeActivity.record.initialize();
		
		MessiahNativeActivity.ngPush = new NGPush(this);
		MessiahNativeActivity.ngPush.initialize();
		MessiahNativeActivity.ngPush.onCreate();
		MessiahNativeActivity.ngPush.startService();
		
		MessiahNativeActivity.sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		MessiahNativeActivity.illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		
		// Only ROTATION_270 changes the start value; any other rotation keeps the default of 4.
		if (MessiahNativeActivity.instance.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
			mOrientation = 3;
		}
		
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME)
		{

			@Override
			public void onOrientationChanged(int orientation) {
				// Bands near 0 and 180 degrees leave mOrientation unchanged, so only a clear tilt
				// to one side switches it; e.g. 90 sets 3, 270 sets 4, and 170 keeps the last
				// value.
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return;
				}

				if ((orientation > 45 && orientation < 135)) {
					if (mOrientation != 3) {
						mOrientation = 3;
						
						// Reported only on a change, so a steady tilt sends one update, not one
						// per sensor event.
						Platform.SetScreenOrientation(mOrientation);
					}
				} else if (orientation > 225 && orientation < 315) {
					if (mOrientation != 4) {
						mOrientation = 4;
						
						Platform.SetScreenOrientation(mOrientation);
					}
				}
				
			}
			
		};
		
		if (mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		else
			mOrientationListener.disable();
		
		// Activity's root View
		final View activityRootView = getWindow().getDecorView().getRootView();
		// The decor view has not been laid out yet in onCreate, so these are normally 0 and the
		// first layout pass triggers a report to the engine.
		rootViewHeight = activityRootView.getRootView().getHeight();
		rootViewWidth = activityRootView.getRootView().getWidth();
		
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout()
		    {
		        int height = activityRootView.getRootView().getHeight();
		        int width = activityRootView.getRootView().getWidth();
		        
		        if (rootViewWidth != width || rootViewHeight != height) {
		        	rootViewWidth = width;
		        	rootViewHeight = height;
		        	
		        	Log.d(TAG, "APP_CMD_GLOBAL_LAYOUT_CHANGED: " + Integer.toString(rootViewWidth) + " " + Integer.toString(rootViewHeight));
		        	NativeOnGlobalLayoutChanged(rootViewWidth, rootViewHeight, isGameInMultiWindowMode());
		        }
		    }
		});
		
		NativeRegisterActivity();
    }
	
	/**
	 * Reads the value kept by onCreate and the tilt listener, 3 or 4.
	 */
	static int getScreenOrientation()
	{
		return mOrientation;
	}
	
	static int getRootViewHeight()
	{
		return rootViewHeight;
	}
	
	static int getRootViewWidth()
	{
		return rootViewWidth;
	}
	
	/**
	 * Reads /proc/cpuinfo into memory; a read failure leaves the list empty and adds no keys. A
	 * later "Hardware" line overwrites an earlier one, and only the text between the first and
	 * second colon is kept, so "Hardware : ABC" stores " ABC" with its leading space. "CPU" comes
	 * from the first line of the file, whatever its label.
	 */
	static void getCpuInfo() {
		List<String> cpuinfo = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
			String line;
			while((line = br.readLine()) != null) {
				cpuinfo.add(line);
			}
			br.close();
		} catch(IOException e) {}
		for (String line : cpuinfo) {
			if (line.contains("Hardware")) {
				String[] hardware = line.split(":");
				if (hardware.length >= 2) {
					// deviceInfo must already exist, which holds because only getDeviceInfo calls
					// this, after creating the map.
					deviceInfo.put("Hardware", hardware[1]);
				}
			}
		}
		if (cpuinfo.size() > 0) {
			String[] cpu = cpuinfo.get(0).split(":");
			if (cpu.length >= 2)
				deviceInfo.put("CPU", cpu[1]);
		}
	}
	
	/**
	 * Creates a throwaway 100x100 pbuffer context just to read the GL renderer and vendor strings,
	 * and then tears it down.
	 */
	static void getGPUInfo() {
	    EGL10 egl;
	    EGLDisplay eglDisplay;
	    EGLConfig eglConfig;
	    EGLContext eglContext;
	    EGLSurface eglSurface;

	    int[] version = new int[2];
	    final int[] configAttribs =
	    {
	        EGL10.EGL_DEPTH_SIZE, 0,
	        EGL10.EGL_STENCIL_SIZE, 0,
	        EGL10.EGL_RED_SIZE, 8,
	        EGL10.EGL_GREEN_SIZE, 8,
	        EGL10.EGL_BLUE_SIZE, 8,
	        EGL10.EGL_ALPHA_SIZE, 8,
	        EGL10.EGL_NONE
	    };

	    try {
	        // Placeholders are written first, so any failure in the EGL steps below leaves these
	        // four keys at "unknow" and never missing.
	        deviceInfo.put("gl_renderer", "unknow");
	        deviceInfo.put("gl_vendor", "unknow");
	        deviceInfo.put("gl_version", "unknow");
	        deviceInfo.put("gpu", "unknow");
	        
	        egl = (EGL10) EGLContext.getEGL();
	        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	        egl.eglInitialize(eglDisplay, version);

	        int[] num_config = new int[1];
	        // The first call passes a null array only to learn how many configs match; the second
	        // call fills an array of that size, and the first match is used.
	        egl.eglChooseConfig(eglDisplay, configAttribs, null, 0, num_config);

	        int numConfigs = num_config[0];

	        EGLConfig[] configs = new EGLConfig[numConfigs];
	        egl.eglChooseConfig(eglDisplay, configAttribs, configs, numConfigs, num_config);
	        eglConfig = configs[0];
	        
	        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
	        
	        int[] surfAttribs = { EGL10.EGL_WIDTH, 100, EGL10.EGL_HEIGHT, 100, EGL10.EGL_NONE };
	        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfAttribs);
	        
	        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
	        GL10 gl = (GL10) eglContext.getGL();
	                
	        deviceInfo.put("gl_renderer", gl.glGetString(GL10.GL_RENDERER));
	        deviceInfo.put("gl_vendor", gl.glGetString(GL10.GL_VENDOR));
	        
	        ActivityManager am = (ActivityManager) MessiahNativeActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
	        // reqGlEsVersion packs major in the high 16 bits and minor in the low 16 bits; printed
	        // as hex, 0x30002 becomes "30002".
	        String v = Integer.toString(am.getDeviceConfigurationInfo().reqGlEsVersion, 16);
	        deviceInfo.put("gl_version", v);
	        
	        deviceInfo.put("gpu", gl.glGetString(GL10.GL_RENDERER));
	        
	        // The temporary context is released and destroyed, and eglInitialize is undone.
	        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	        egl.eglDestroySurface(eglDisplay, eglSurface);
	        egl.eglDestroyContext(eglDisplay, eglContext);
	        egl.eglTerminate(eglDisplay);
	    } catch (Exception | LinkageError e){
	        e.printStackTrace();
	    }
	}
	
	/**
	 * The first call collects model, GPU and CPU data once; every call returns "" for a key that
	 * is absent or maps to null.
	 */
	static String getDeviceInfo(String key) {
		if (!MessiahNativeActivity.deviceInfoGuard) {
			MessiahNativeActivity.deviceInfo = new HashMap<String, String>();
			
			MessiahNativeActivity.deviceInfo.put("model", Build.MODEL);

			getGPUInfo();
			getCpuInfo();
			
			MessiahNativeActivity.deviceInfoGuard = true;
		}
		return (MessiahNativeActivity.deviceInfo != null &&
				MessiahNativeActivity.deviceInfo.containsKey(key) &&
				MessiahNativeActivity.deviceInfo.get(key) != null ) ? 
				MessiahNativeActivity.deviceInfo.get(key) : "";
	}
	
	/**
	 * The first call runs the directory search and points Photo at the result; later calls return
	 * the cached path.
	 */
	static String getAppFileDirectory() {
		if (!MessiahNativeActivity.appFileDirectoryGuard) {
			
			MessiahNativeActivity.appFileDirectory = MessiahNativeActivity.instance.locateAppFileDirectory();
			
			MessiahNativeActivity.appFileDirectoryGuard = true;
			
			Photo.initPath(appFileDirectory);
		}
		return MessiahNativeActivity.appFileDirectory;
	}
	
	/**
	 * Uses the physical xdpi and ydpi rather than the density bucket; e.g. xdpi 400.3 and ydpi
	 * 401.1 give 0.5 + 400.7 = 401.2, truncated to 401.
	 */
	static int getDensityDpi() {
		//获取系统硬件能力的类
		DisplayMetrics dm = new DisplayMetrics();

		//Activity当前的窗口对象的引用
		Activity a = MessiahNativeActivity.instance;
		
		//获取主屏对象
		Display d = a.getWindowManager().getDefaultDisplay();
		//获取当前屏幕的大小
		d.getMetrics(dm);
		
		// average of horizontal and vertical dpi, rounded
		int densityDpi = (int)(0.5 + (dm.xdpi + dm.ydpi) * 0.5);
		
		Log.d(TAG, "MessiahNativeActivity.getDensityDpi: " + String.valueOf(densityDpi));
		
		return densityDpi;
	}
	
	/**
	 * Applies the same lazy directory setup as getAppFileDirectory, then reports the free space of
	 * that volume in kilobytes.
	 */
	static int getAvailableSize() {
		if (!MessiahNativeActivity.appFileDirectoryGuard) {
			
			MessiahNativeActivity.appFileDirectory = MessiahNativeActivity.instance.locateAppFileDirectory();
			
			MessiahNativeActivity.appFileDirectoryGuard = true;
			
			Photo.initPath(appFileDirectory);
		}
		// Free bytes, not capacity; getVolumeSize returns 0 on any error.
		long size = instance.getVolumeSize(appFileDirectory);
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(size) + " " + appFileDirectory);
		// e.g. 5368709120 free bytes (5 GiB) become 5242880 KB.
		int kb = (int)(size / 1024L);
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(kb) + "K " + appFileDirectory);
		return kb;
	}
	
	/**
	 * Returns bytes, unlike getAvailableSize, which returns kilobytes.
	 */
	static int getAvailableMemory()
	{
        ActivityManager am = (ActivityManager) MessiahNativeActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        
        // The engine takes an int: more than 2 GiB is reported as Integer.MAX_VALUE.
        int availSize = (int)Math.min(mi.availMem, Integer.MAX_VALUE);
		Log.d(TAG, "MessiahNativeActivity.getAvailableMemory: " + String.valueOf(availSize));
        
        return availSize;
    }
	
	/**
	 * Extracts from the installed APK every entry under assets/ whose name starts with one of the
	 * given prefixes, rebuilding the same tree under the app file directory. Matching is a plain
	 * prefix test, so "Engine" also matches "assets/EngineX/a". An empty prefix matches every
	 * asset. Any IOException ends the whole batch silently, keeping files already written.
	 */
	static void unzipBatch(ArrayList<String> paths) {
		try {
			String basePath = MessiahNativeActivity.getAppFileDirectory();
			
			// The APK is opened as a zip file instead of through AssetManager so that directory
			// entries can be recreated as well.
			String filename = MessiahNativeActivity.instance.getPackageResourcePath();
			ZipFile zipfile = new ZipFile(filename);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = (ZipEntry) entries.nextElement();
				String name = e.getName();
				boolean needunzip = false;
				for (String path : paths) {
					if (name.startsWith("assets/" + path)) {
						needunzip = true;
						break;
					}
				}
				if (needunzip) {
					// Drops "assets" but keeps the slash, so "assets/Engine/a.txt" becomes
					// "/Engine/a.txt" and is written to basePath + "/" + "/Engine/a.txt".
					name = name.substring(6);
					
					byte[] buff = MessiahNativeActivity.unzipbuffer;
					if (e.isDirectory()) {
						name = basePath + "/" + name;
						File f = new File(name);
						if (!f.exists())
							f.mkdirs();
					} else {
						InputStream is = zipfile.getInputStream(e);
					    
						File ff = new File(basePath + "/" + name);
						if (!ff.getParentFile().exists())
							ff.getParentFile().mkdirs();
						// createNewFile is only for a missing file; FileOutputStream truncates an
						// existing one either way.
						if (!ff.exists())
							ff.createNewFile();
						FileOutputStream ffos = new FileOutputStream(ff);
						
						int size;
						while ((size = is.read(buff)) > 0) {
							ffos.write(buff, 0, size);
						}
						ffos.close();
						
						is.close();
					}
				}
			}
			zipfile.close();
		}
		catch (IOException e) {
			return;
		}
	}
	
	/**
	 * Reads the build tag from Engine/Config/Built.version, decides whether extraction is needed,
	 * and then extracts every prefix listed line by line in assets.lst through unzipBatch.
	 */
	static void unzipAssets() {
		AssetManager assetManager = MessiahNativeActivity.instance.getAssets();
		
		boolean needUnzip = true;
		String tag = "";
		try {
			// If the version asset is missing, tag stays "", so an empty tag means "no build tag".
			InputStream is = assetManager.open("Engine/Config/Built.version");
			
			BufferedReader bis = new BufferedReader(new InputStreamReader(is));
			
			tag = bis.readLine();
			bis.close();
		} catch (IOException e) {
		}
		
		if (!unzipAssetOnce) {
			needUnzip = true;
		} else {
			String filesDirPath = MessiahNativeActivity.instance.getFilesDir().getPath();
			try {
				FileReader reader = new FileReader(filesDirPath + "/" + UNZIP_ASSET_STAMP);
				try {
					BufferedReader bufferReader = new BufferedReader(reader);
					String stamp = bufferReader.readLine();
					
					Log.d(TAG, "before unzip assets " + stamp);
					
					// Extraction is skipped only when the stored stamp equals the current build
					// tag; a missing stamp file leaves needUnzip true.
					needUnzip = !stamp.equals(tag);
					
					bufferReader.close();
				} catch (IOException e) {
					
				}
			} catch (FileNotFoundException e) {
			}
		}
		
		if (!needUnzip) {
			Log.d(TAG, "No need to unzip assets");
			return;
		}
		
		try {
			// Each line of assets.lst is one prefix for unzipBatch; a missing list ends the call
			// with nothing extracted and no stamp written.
			InputStream is = assetManager.open("assets.lst");
			
			ArrayList<String> paths = new ArrayList<String>();
			
			Scanner scanner = new Scanner(is, "UTF-8");
			while (scanner.hasNextLine()) {
			  String line = scanner.nextLine();
			  paths.add(line);
			}
			scanner.close();
			
			MessiahNativeActivity.unzipBatch(paths);
		} catch (IOException e) {
			return;
		}
		
		if (unzipAssetOnce) {
			
			Log.d(TAG, "assets unzipped.");
			
			String filesDirPath = MessiahNativeActivity.instance.getFilesDir().getPath();
			File f = new File(filesDirPath, UNZIP_ASSET_STAMP);
			try {
				FileWriter writer = new FileWriter(f);
				// With no build tag, the stamp file holds its own name instead, which never equals
				// "", so extraction repeats on the next call.
				if (tag.equals(""))
					writer.write(UNZIP_ASSET_STAMP);
				else
					writer.write(tag);
				writer.close();
			} catch (IOException e) {
				Log.d(TAG, "exception when unzip assets");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks an asset path depth first; AssetManager.list returns no children for a plain file, so
	 * that path is copied by unzipFile. e.g. "Engine" with child "Config" recurses into
	 * "Engine/Config".
	 */
	static void unzipItem(String path) {
		AssetManager assetManager = MessiahNativeActivity.instance.getAssets();
		try {
			String[] items = assetManager.list(path);
			if (items.length == 0) {
				MessiahNativeActivity.unzipFile(path);
			} else {
				for (String item : items) {
					MessiahNativeActivity.unzipItem(path + "/" + item);
				}
			}
		} catch (IOException e) {
			return;
		}
	}
	
	/**
	 * Copies one asset to the same relative path under the app file directory, deleting any old
	 * copy first; errors are dropped without a report.
	 */
	static void unzipFile(String path) {
		AssetManager assetManager = MessiahNativeActivity.instance.getAssets();
		try {
			InputStream is = assetManager.open(path);
			
			File ff = new File(MessiahNativeActivity.getAppFileDirectory() + "/" + path);
			if (ff.exists())
				ff.delete();
			if (!ff.getParentFile().exists())
				ff.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(ff);
			
			byte[] buff = MessiahNativeActivity.unzipbuffer;
			
			int size;
			while ((size = is.read(buff)) > 0) {
				os.write(buff, 0, size);
			}
			
			is.close();
			os.close();
		} catch (IOException e) {
			return;
		}
	}
	
	/**
	 * Copies an asset from TotalPackage/ into LocalData/Patch/ under the app file directory and
	 * reports the outcome through Platform.OnFileUnzipped, with false on any IOException and true
	 * otherwise, once per call.
	 */
	static void unzipPackageFile(String path) {
		AssetManager assetManager = MessiahNativeActivity.instance.getAssets();
		try {
			InputStream is = assetManager.open("TotalPackage/" + path);
			
			File ff = new File(MessiahNativeActivity.getAppFileDirectory() + "/" + "LocalData/Patch/" + path);
			if (ff.exists())
				ff.delete();
			if (!ff.getParentFile().exists())
				ff.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(ff);
			
			byte[] buff = MessiahNativeActivity.unzipbuffer;
			
			int size;
			while ((size = is.read(buff)) > 0) {
				os.write(buff, 0, size);
			}
			
			is.close();
			os.close();
		} catch (IOException e) {
			Platform.OnFileUnzipped(path, false);
			return;
		}
		Platform.OnFileUnzipped(path, true);
	}
	
	/**
	 * Sets obbInit before scanning, so even a failed scan is not repeated until finishUnzip clears
	 * it. Looks in <external storage>/Android/obb/<package> for files named like
	 * "main.5.<package>.obb" or "patch.5.<package>.obb" and opens them as zip archives. The scan
	 * stops at the second match of either kind.
	 */
	static void initObb() {
		MessiahNativeActivity.obbInit = true;
		
		String packageName = MessiahNativeActivity.instance.getPackageName();
		
		boolean mExternalStorageAvailable = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mExternalStorageAvailable = true;
		
		if (!mExternalStorageAvailable)
			return;
		else {
			File path = Environment.getExternalStorageDirectory();
			File obbDir = new File(path.toString() + MessiahNativeActivity.OBB_PATH_PREFIX + packageName);
			if (!obbDir.exists()) {
				return;
			}
			
			File[] files = obbDir.listFiles();
			
			if (files == null) {
				return;
			}
			
			int obbCount = 0;
			for (File ff : files) {
				// File.listFiles gives no defined order, so which file is met first depends on the
				// file system.
				if (ff.isFile() && (ff.getName().startsWith("main.") || ff.getName().startsWith("patch.")) && ff.getName().endsWith("." + packageName + ".obb")) {
					String fullPath = ff.getPath();
					
					if (ff.getName().startsWith("main.")) {
						try {
							MessiahNativeActivity.mainObbFile = new ZipFile(fullPath);
						} catch (IOException e) {
							// A file that fails to open as a zip leaves that slot null, and
							// unzipObbFile then reports failure for it.
							MessiahNativeActivity.mainObbFile = null;
						}
					}
                    else {
                    	try {
                            MessiahNativeActivity.patchObbFile = new ZipFile(fullPath);
                        } catch (IOException e) {
                        	MessiahNativeActivity.patchObbFile = null;
                        }
                    }
					
					obbCount++;
					if (obbCount == 2) {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Opens the expansion files on first use, copies TotalPackage/<path> from the main or patch
	 * archive into LocalData/Patch/<path>, and reports the outcome once through
	 * Platform.OnFileUnzipped. This is the same destination unzipPackageFile uses, so whichever
	 * copy runs last wins. A missing archive or entry reports false.
	 */
	static void unzipObbFile(String path, boolean isPatchObb) {
		if (!MessiahNativeActivity.obbInit)
			MessiahNativeActivity.initObb();
		
		ZipFile obbFile = isPatchObb ? MessiahNativeActivity.patchObbFile : MessiahNativeActivity.mainObbFile;
		File ff;
		if (obbFile != null) {
			try {
				ZipEntry entry = obbFile.getEntry("TotalPackage/" + path);
				if (entry == null) {
					Log.d(TAG, "File not found in obb: " + path);
					Platform.OnFileUnzipped(path, false);
					return;
				}
				
				
				InputStream is = obbFile.getInputStream(entry);
				
				ff = new File(MessiahNativeActivity.getAppFileDirectory() + "/" + "LocalData/Patch/" + path);
				if (ff.exists())
					ff.delete();
				if (!ff.getParentFile().exists())
					ff.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(ff);
				
				byte[] buff = MessiahNativeActivity.unzipbuffer;
				
				int size;
				while ((size = is.read(buff)) > 0) {
					os.write(buff, 0, size);
				}
				
				is.close();
				os.close();
			} catch (IOException e) {
				Platform.OnFileUnzipped(path, false);
				return;
			}
			Platform.OnFileUnzipped(path, true);
		} else {
			Platform.OnFileUnzipped(path, false);
		}
	}
	
	/**
	 * Closes both archives and clears obbInit, so the next unzipObbFile call scans the directory
	 * again; call it after a batch of unzipObbFile calls.
	 */
	static void finishUnzip() {
		if (MessiahNativeActivity.mainObbFile != null) {
			try {
				MessiahNativeActivity.mainObbFile.close();
			} catch (IOException e) {
			}
			MessiahNativeActivity.mainObbFile = null;
		}
		
		if (MessiahNativeActivity.patchObbFile != null) {
			try {
				MessiahNativeActivity.patchObbFile.close();
			} catch (IOException e) {
			}
			MessiahNativeActivity.patchObbFile = null;
		}
		
		MessiahNativeActivity.obbInit = false;
	}
	
	static boolean obbMpkExists(boolean patch) {
		if (!MessiahNativeActivity.obbMpkInit)
			MessiahNativeActivity.initObbMpk();
		
		// && binds tighter than ||, so this reads (!patch && main path set) || (patch && patch
		// path set).
		return (!patch) && (MessiahNativeActivity.obbMpkMainPath != null) || patch && (MessiahNativeActivity.obbMpkPatchPath != null);
	}
	
	/**
	 * Returns "" when the chosen expansion file is absent or is not an mpk archive.
	 */
	static String obbMpkGetFilePath(boolean patch) {
		if (!MessiahNativeActivity.obbMpkInit)
			MessiahNativeActivity.initObbMpk();
		
		if ((!patch) && (MessiahNativeActivity.obbMpkMainPath != null)) {
			return MessiahNativeActivity.obbMpkMainPath;
		}
		
		if (patch && (MessiahNativeActivity.obbMpkPatchPath != null)) {
			return MessiahNativeActivity.obbMpkPatchPath;
		}
		return "";
	}
	
	/**
	 * Returns -1 for an unknown entry. The maps are null when the chosen file was not analyzed as
	 * mpk, so callers check obbMpkExists first.
	 */
	static long obbMpkGetFileOffset(String path, boolean patch) {
		if (!MessiahNativeActivity.obbMpkInit)
			MessiahNativeActivity.initObbMpk();
		
		if (patch) {
			if (MessiahNativeActivity.obbMpkPatchFileOffset.containsKey(path))
				return MessiahNativeActivity.obbMpkPatchFileOffset.get(path);
		} else {
			if (MessiahNativeActivity.obbMpkMainFileOffset.containsKey(path))
				return MessiahNativeActivity.obbMpkMainFileOffset.get(path);
		}
		return -1;
	}
	
	/**
	 * Returns the stored (compressed) size of the entry, 0 for a directory, and -1 for an unknown
	 * entry; the same obbMpkExists precondition applies.
	 */
	static long obbMpkGetFileSize(String path, boolean patch) {
		if (!MessiahNativeActivity.obbMpkInit)
			MessiahNativeActivity.initObbMpk();
		
		if (patch) {
			if (MessiahNativeActivity.obbMpkPatchFileSize.containsKey(path))
				return MessiahNativeActivity.obbMpkPatchFileSize.get(path);
		} else {
			if (MessiahNativeActivity.obbMpkMainFileSize.containsKey(path))
				return MessiahNativeActivity.obbMpkMainFileSize.get(path);
		}
		return -1;
	}
	
	/**
	 * Treats the archive as mpk only if it holds a Resources.mpkinfo entry, and then indexes where
	 * each entry's data starts so it can be read straight from the file. Offsets assume entries
	 * are stored back to back in enumeration order, each with a 30-byte local header. An
	 * IOException after the marker was found still returns true, keeping the entries recorded so
	 * far.
	 */
	static boolean analyzeObbMpk(String fullPath, Map<String, Long> fileOffsetDict, Map<String, Long> fileSizeDict) {
		boolean isMpk = false;
		try (ZipFile zipFile = new ZipFile(fullPath)) {
			Enumeration<?> enu = zipFile.entries();
			
			ZipEntry dependencyFlagEntry = zipFile.getEntry("Resources.mpkinfo");
			if (dependencyFlagEntry == null)
				return false;
			
			isMpk = true;
			
			// data offset = local file header (30 bytes) + name + extra field
			long offset = 0;
			while (enu.hasMoreElements()) {
				ZipEntry ent = (ZipEntry) enu.nextElement();
				long extraLength = ent.getExtra() == null ? 0 : ent.getExtra().length;
				String name = ent.getName();
				// e.g. a first entry "a.bin" (5 chars, no extra, 100 bytes stored) starts at 0 +
				// 30 + 5 = 35; the next entry "b" then starts at 135 + 30 + 1 = 166. name.length()
				// counts chars, which equals bytes only for ASCII names.
				long nowOffset = offset + 30 + name.length() + extraLength;
				long fileSize = 0;
				if (!ent.isDirectory()) {
					fileSize = ent.getCompressedSize();
				}
				fileOffsetDict.put(name, nowOffset);
				fileSizeDict.put(name, fileSize);
				offset = nowOffset + fileSize;
			}
		} catch (IOException e) {
			return isMpk;
		}
		return isMpk;
	}
	
	/**
	 * Runs once per process: obbMpkInit is set before scanning and nothing resets it. It scans the
	 * same directory and file patterns as initObb, analyzing each match instead of keeping it
	 * open.
	 */
	static void initObbMpk() {
		if (MessiahNativeActivity.obbMpkInit)
			return;
		
		MessiahNativeActivity.obbMpkInit = true;
		
		String packageName = MessiahNativeActivity.instance.getPackageName();
		
		boolean mExternalStorageAvailable = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mExternalStorageAvailable = true;
		
		if (!mExternalStorageAvailable)
			return;
		else {
			File path = Environment.getExternalStorageDirectory();
			File obbDir = new File(path.toString() + MessiahNativeActivity.OBB_PATH_PREFIX + packageName);
			if (!obbDir.exists()) {
				return;
			}
			
			File[] files = obbDir.listFiles();
			
			if (files == null) {
				return;
			}
			
			int obbCount = 0;
			for (File ff : files) {
				if (ff.isFile() && (ff.getName().startsWith("main.") || ff.getName().startsWith("patch.")) && ff.getName().endsWith("." + packageName + ".obb")) {
					String fullPath = ff.getPath();
					
					if (ff.getName().startsWith("main.")) {
						
						MessiahNativeActivity.obbMpkMainFileOffset = new HashMap<String, Long>();
						MessiahNativeActivity.obbMpkMainFileSize = new HashMap<String, Long>();
						
						// New maps are created per file and dropped to null again if the file is
						// not mpk, so a null map means "no mpk index".
						if (MessiahNativeActivity.analyzeObbMpk(fullPath, MessiahNativeActivity.obbMpkMainFileOffset, MessiahNativeActivity.obbMpkMainFileSize)) {
							MessiahNativeActivity.obbMpkMainPath = fullPath;
						} else {
							MessiahNativeActivity.obbMpkMainFileOffset = null;
							MessiahNativeActivity.obbMpkMainFileSize = null;
						}
					} else {
						
						MessiahNativeActivity.obbMpkPatchFileOffset = new HashMap<String, Long>();
						MessiahNativeActivity.obbMpkPatchFileSize = new HashMap<String, Long>();
						
						if (MessiahNativeActivity.analyzeObbMpk(fullPath, MessiahNativeActivity.obbMpkPatchFileOffset, MessiahNativeActivity.obbMpkPatchFileSize)) {
							MessiahNativeActivity.obbMpkPatchPath = fullPath;
						} else {
							MessiahNativeActivity.obbMpkPatchFileOffset = null;
							MessiahNativeActivity.obbMpkPatchFileSize = null;
						}
					}
					
					obbCount++;
					if (obbCount == 2) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Requests immersive full screen; onResume and onWindowFocusChanged apply it again when the
	 * window regains focus.
	 */
	private void setNavigationBarVisibility() {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Sticky immersive lets a swipe show the bars briefly without clearing the hidden
			// state.
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		// extra flag for Meizu devices before Android P
		if (Build.MANUFACTURER.toLowerCase().equals("meizu") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			flags |= 0x80;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * On API 28 and later, short-edges mode lets the game draw into the display cutout area.
	 */
	private void handleNotch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams params =  getWindow().getAttributes();
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(params);
		}
	}

    /**
     * Chooses where game data lives, in this order: the internal files dir when removable storage
     * is not mounted; the directory recorded in the stamp file if it is still a writable
     * directory; the external files dir if it has at least 1 GiB free; otherwise the mounted,
     * writable volume with the most free space. Every branch except the stamp-file one writes its
     * choice back to the stamp in the internal files dir.
     */
    private String locateAppFileDirectory() {
    	String dataPath = MessiahNativeActivity.instance.getFilesDir().getPath();
    	
		if (Environment.isExternalStorageRemovable() && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			recordAppFileDirectory(dataPath, dataPath);
			return dataPath;
		}
    	
		String oldrecord = null;
		try {
			FileReader reader = new FileReader(dataPath + "/" + APP_FILE_DIRECTORY_STAMP);
			try {
				BufferedReader bufferReader = new BufferedReader(reader);
				oldrecord = bufferReader.readLine();
				
				bufferReader.close();
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) {
		}
		
		if (oldrecord != null) {
			File oldrecordDir = new File(oldrecord);
			if (oldrecordDir.exists() && oldrecordDir.isDirectory() && oldrecordDir.canWrite()) {
				Log.d(TAG, "locateAppFileDirectory, path from file: " + oldrecord);
				return oldrecord;
			}
		}
    	
    	// If the external files dir is null or unwritable, dataPath stays internal and the volume
    	// scan below must beat the internal free space.
    	File externalFilesDir = MessiahNativeActivity.instance.getExternalFilesDir(null);
    	if (externalFilesDir != null && externalFilesDir.canWrite()) {
	    	dataPath = externalFilesDir.getPath();
	    	
	    	if (getVolumeSize(dataPath) >= MessiahNativeActivity.EXPECT_FREE_SPACE) {
	    		recordAppFileDirectory(MessiahNativeActivity.instance.getFilesDir().getPath(), dataPath);
	            return dataPath;
	    	}
    	}
    	
    	// Volumes must beat this value; e.g. an external dir with 600 MiB free falls short of 1
    	// GiB, so a volume with 800 MiB is taken, and then one with 2 GiB replaces it.
    	long freeSpace = getVolumeSize(dataPath);
    	
		StorageManager storageManager = (StorageManager)getSystemService(STORAGE_SERVICE); 
		Method getVolumePaths;
		Method getVolumeState;
		try {
			// The volume listing methods are looked up by reflection; if either is missing, the
			// current dataPath is recorded and returned.
			getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
			
			getVolumeState = storageManager.getClass().getMethod("getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			recordAppFileDirectory(MessiahNativeActivity.instance.getFilesDir().getPath(), dataPath);
			return dataPath;
		}
		
		if (getVolumePaths != null && getVolumeState != null) {
			String[] volumeList;
			try {
				volumeList = (String[])getVolumePaths.invoke(storageManager);
				
				for (int i=0;i<volumeList.length;i++) {
					Log.d(TAG, "locateAppFileDirectory, iterate volume: " + volumeList[i]);
					String volumeState = (String)getVolumeState.invoke(storageManager, volumeList[i]);
					if (volumeState.equals(Environment.MEDIA_MOUNTED)) {
						long volumeSize = getVolumeSize(volumeList[i]);
						Log.d(TAG, "locateAppFileDirectory, volume size: " + String.valueOf(volumeSize));
						if (volumeSize > freeSpace) {
							File volume = new File(volumeList[i]);
							if (volume.canWrite()) {
								File appbasepath = new File(volume, this.getPackageName());
								// The <volume>/<package> directory is created as soon as the
								// volume wins, even if a later volume then replaces it.
								appbasepath.mkdirs();
								freeSpace = volumeSize;
								
								dataPath = appbasepath.getPath();
								
								Log.d(TAG, "locateAppFileDirectory, create directory: " + dataPath);
							}
						}
					}
				}
		    } catch (Exception e) {
		    }
		}
		
		recordAppFileDirectory(MessiahNativeActivity.instance.getFilesDir().getPath(), dataPath);
        return dataPath;
    }
    
    /**
     * Writes the chosen path as one line into the stamp file under dataPath; write errors are only
     * printed.
     */
    private void recordAppFileDirectory(String dataPath, String appFileDirectory) {
		File f = new File(dataPath, APP_FILE_DIRECTORY_STAMP);
		try {
			FileWriter writer = new FileWriter(f);
			writer.write(appFileDirectory);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Compares the free bytes of primary external storage with expectsize; if StatFs fails, size
	 * stays 0, so the check fails for any positive expectsize.
	 */
	@SuppressLint("NewApi")
	private boolean checkExternalStorageEnough(long expectsize)
	{
		long size = 0;
		try {
			StatFs fsExternalStorage = new StatFs(Environment.getExternalStorageDirectory().getPath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				size = fsExternalStorage.getAvailableBlocksLong() * fsExternalStorage.getBlockSizeLong();
			}
			else {
				size = ((long)fsExternalStorage.getAvailableBlocks()) * fsExternalStorage.getBlockSize();
			}
		}
		catch (Exception e)
		{
		}
		
		return size >= expectsize;
	}
	
	/**
	 * Returns bytes available to the app on the volume holding path, not its capacity, and 0 on
	 * any error such as a missing path. e.g. 1,000,000 free blocks of 4096 bytes give
	 * 4,096,000,000.
	 */
	@SuppressLint("NewApi")
	private long getVolumeSize(String path)
	{
		long size = 0;
		try {
			StatFs fsVolume = new StatFs(path);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				size = fsVolume.getAvailableBlocksLong() * fsVolume.getBlockSizeLong();
			}
			else {
				// The cast to long comes before the multiply, so large volumes don't overflow int
				// on older APIs.
				size = ((long)fsVolume.getAvailableBlocks()) * fsVolume.getBlockSize();
			}
		}
		catch (Exception e)
		{
		}
		
		return size;
	}
	
	/**
	 * The light sensor listener is removed only when the channel is initialized, mirroring
	 * onResume, which registers it under the same condition.
	 */
	@Override
    protected void onPause()
	{
		Log.d(TAG, "native activity onPause");
		super.onPause();
		
		MessiahNativeActivity.photographer.onPause();
		
		MessiahNativeActivity.channel.OnPause();
		
		if (MessiahNativeActivity.channel.isInitialized()) {
			Log.d(TAG, "onPause: sensorManager.unregisterListener");
        	sensorManager.unregisterListener(this);
		}
		
		mOrientationListener.disable();
    }
    
	@Override
    protected void onStart()
	{
		Log.d(TAG, "native activity onStart");
		super.onStart();
		MessiahNativeActivity.channel.onStart();
    }
    
    @Override
    protected void onRestart()
    {
    	Log.d(TAG, "native activity onRestart");
    	super.onRestart();
    	MessiahNativeActivity.channel.onRestart();
    }
    
    @Override
    protected void onStop()
    {
    	Log.d(TAG, "native activity onStop");
    	super.onStop();
    	MessiahNativeActivity.channel.onStop();
    }
    
    /**
     * The channel is torn down before super.onDestroy, and System.exit then ends the process, so
     * no static state outlives this activity.
     */
    @Override
    protected void onDestroy()
    {
    	Log.d(TAG, "native activity onDestroy");
    	MessiahNativeActivity.channel.onDestroy();
    	super.onDestroy();
    	
    	mOrientationListener.disable();
    	
    	System.exit(0);
    }
	
	@Override
    protected void onResume()
	{
		Log.d(TAG, "native activity onResume");
		super.onResume();
		
        MessiahNativeActivity.photographer.onResume();
		
		MessiahNativeActivity.channel.onResume();
		
		setNavigationBarVisibility();
		
		// Registered here rather than in onCreate, so the sensor only reports while the activity
		// is in the foreground.
		if (MessiahNativeActivity.channel.isInitialized()) {
			Log.d(TAG, "onResume: sensorManager.registerListener");
        	sensorManager.registerListener(this, illuminanceSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		if (mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		else
			mOrientationListener.disable();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d(TAG, "native activity onActivityResult");
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Photo gets the result first; the channel sees it only when photo.onActivityResult
		// returns false.
		if (!MessiahNativeActivity.photo.onActivityResult(requestCode, resultCode, intent))
			MessiahNativeActivity.channel.onActivityResult(requestCode, resultCode, intent);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	Log.d(TAG, "native activity onWindowFocusChanged");
	super.onWindowFocusChanged(hasFocus);

	MessiahNativeActivity.channel.onWindowFocusChanged(hasFocus);

	if (hasFocus) {
		setNavigationBarVisibility();
	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "native activity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		MessiahNativeActivity.channel.onConfigurationChanged(newConfig);
		
		// Sends the stored tilt value, not newConfig.orientation, which only decides whether the
		// splash dialog is refreshed.
		Platform.SetScreenOrientation(getScreenOrientation());
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SplashDialog.onConfigurationChanged(this);
		}
	}
	
	// relate to sensor
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "native activity onAccuracyChanged");
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Log.d(TAG, "native activity onSensorChanged");
		
		// For the light sensor, values[0] is the ambient level in lux.
		if (event.sensor == MessiahNativeActivity.illuminanceSensor) {
	        MessiahNativeActivity.platform.setIlluminance(event.values[0]);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		Log.d(TAG, "native activity onNewIntent");
		super.onNewIntent(intent);
		MessiahNativeActivity.channel.onNewIntent(intent);
		// Both the channel and the push helper receive every new intent.
		MessiahNativeActivity.ngPush.onNewIntent(intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "native activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		MessiahNativeActivity.channel.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "native activity onBackPressed");
		super.onBackPressed();
		MessiahNativeActivity.channel.onBackPressed();
	}
	
	// Request Permission
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
		
		// The channel sees every request code. Platform is told only for codes 0-3.
		MessiahNativeActivity.channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// An empty grantResults (an interrupted request) is reported as -999, distinct from
		// PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1).
		int result = grantResults.length != 0 ? grantResults[0] : -999;
		if (requestCode == REQUEST_RECORDING) {  
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for recording permission request.");
			Platform.OnRequestPermissionsResult("RECORD", result);
		} else if (requestCode == REQUEST_CAMERA) {  
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for camera permission request.");
			Platform.OnRequestPermissionsResult("CAMERA", result);
		} else if (requestCode == REQUEST_STORAGE) {  
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for storage permission request.");
			Platform.OnRequestPermissionsResult("STORAGE", result);
		} else if (requestCode == REQUEST_OTHER && permissions.length != 0) {
			// A permission asked for by its full id is answered under that id.
			Platform.OnRequestPermissionsResult(permissions[0], result);
		} else {
			return;
		}  
	}
	
	/**
	 * Maps a short name to its permission id and request code, then reports the result at once
	 * when the permission is already granted, or starts the system request so the answer arrives
	 * in onRequestPermissionsResult. An immediate grant is reported under the resolved id, e.g.
	 * android.permission.CAMERA, whereas a later callback reports short names under "CAMERA".
	 */
	static void requestPermission(String permission)
	{
		String permissionID = permission;
		// Short names map to permission ids. Any other string is used as the permission id as is,
		// with request code REQUEST_OTHER.
		int requestCode = REQUEST_OTHER;
		if (permission.equals("RECORD")) {
			permissionID = Manifest.permission.RECORD_AUDIO;
			requestCode = REQUEST_RECORDING;
		} else if (permission.equals("CAMERA")) {
			permissionID = Manifest.permission.CAMERA;
			requestCode = REQUEST_CAMERA;
		} else if (permission.equals("STORAGE")) {
			permissionID = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			requestCode = REQUEST_STORAGE;
		}
		
		if (!queryPermission(permissionID)) { 
			Log.d(TAG, "native activity request Permission: not PERMISSION_GRANTED");
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(MessiahNativeActivity.instance, permissionID)) {
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: YES");
				ActivityCompat.requestPermissions(MessiahNativeActivity.instance,
						new String[]{permissionID}, 
						requestCode);  
			} else {
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: NO");
				ActivityCompat.requestPermissions(MessiahNativeActivity.instance,
						new String[]{permissionID},
						requestCode);  
			}
		} else {  
			Platform.OnRequestPermissionsResult(permissionID, PackageManager.PERMISSION_GRANTED);
			Log.d(TAG, "native activity requestPermission: PERMISSION_GRANTED");  
		}  
	}
	
	/**
	 * Accepts the same short names as requestPermission. Below API 23 it always returns true,
	 * since permissions are then granted at install time. Apps targeting API 23 or later use
	 * ActivityCompat; older targets use PermissionChecker, which also takes app-ops into account.
	 */
	static boolean queryPermission(String permission)
	{
		if (permission.equals("RECORD")) {
			permission = Manifest.permission.RECORD_AUDIO;
		} else if (permission.equals("CAMERA")) {
			permission = Manifest.permission.CAMERA;
		} else if (permission.equals("STORAGE")) {
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		
		boolean granted = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		else {
			if (MessiahNativeActivity.targetSdkVersion >= Build.VERSION_CODES.M)
				granted = ActivityCompat.checkSelfPermission(MessiahNativeActivity.instance, permission) == PackageManager.PERMISSION_GRANTED;
			else
				granted = PermissionChecker.checkSelfPermission(MessiahNativeActivity.instance, permission) == PermissionChecker.PERMISSION_GRANTED;
		}
		
		return granted;
	}
	
	// Patch Alert
	
	public void onClickPatchRepair(View view) {
		// Click handler for a view that names this method; it forwards to Platform.
		Log.d(TAG, "onClickPatchRepair");
    	Platform.OnPatcherRepair();
    }
	
	/**
	 * Carries the text to the UI thread, where SplashDialog shows the patch hint and progress.
	 */
	public static class ShowPatcherHintRunnable implements Runnable
	{
		public ShowPatcherHintRunnable(String tip, String progress)
		{
			_tip = tip;
			_progress = progress;
		}
		
		String _tip;
		String _progress;
		
		public void run()
		{
			SplashDialog.showPatcherHint(_tip, _progress);
		}
	}
	
	public static class ShowPatcherAlertRunnable implements Runnable
	{
		public ShowPatcherAlertRunnable(String msg, String title)
		{
			_msg = msg;
			_title = title;
		}
		
		String _msg;
		String _title;
		
		/**
		 * Runs on the UI thread; any open alert is dismissed first, so only one patch alert is
		 * shown at a time.
		 */
		public void run()
		{
			if (alertdialog != null) {
				alertdialog.dismiss();
			}
			
			AlertDialog.Builder ab = new AlertDialog.Builder(MessiahNativeActivity.instance,R.style.MessiahAlertDialogStyle);
			ab.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Confirm reports 1 and cancel reports 0 to Platform.OnPatcherAlert.
					Platform.OnPatcherAlert(1);
				}
			});
			// alertStyle is read when this runs, not when showPatcherAlert was called, so
			// setPatcherAlertStyle must come first.
			if (alertStyle == 0) {
				ab.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Platform.OnPatcherAlert(0);
					}
				});
			}
			else {
				// Without a cancel button, back-press cancelling is blocked too, so confirm is the
				// only way out.
				ab.setCancelable(false);
			}
			ab.setMessage(_msg).setTitle(_title);
			alertdialog = ab.create();
			alertdialog.setCanceledOnTouchOutside(false);
			alertdialog.show();
		}
	}
	
	static void showPatcherHint(String tip, String progress)
	{
		// runOnUiThread runs the task at once on the UI thread and posts it from any other thread,
		// so these helpers can be called from engine threads.
		instance.runOnUiThread(new ShowPatcherHintRunnable(tip, progress));
	}
	
	static void showPatcherAlert(String msg, String title)
	{
		instance.runOnUiThread(new ShowPatcherAlertRunnable(msg, title));
	}
	
	static void closePatcherAlert()
	{
		// Dismisses and clears the alert on the UI thread; nothing happens if no alert is open.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				if (alertdialog != null) {
					alertdialog.dismiss();
					alertdialog = null;
				}
			}
		});
	}
	
	static void setPatcherAlertStyle(int style)
	{
		alertStyle = style;
	}
	
	public static class ShowPatcherRepairRunnable implements Runnable
	{
		public ShowPatcherRepairRunnable(String tip)
		{
			_tip = tip;
		}
		
		String _tip;
		
		public void run()
		{
			SplashDialog.showPatcherRepair(_tip);
		}
	}
	
	static void showPatcherRepair(String tip)
	{
		instance.runOnUiThread(new ShowPatcherRepairRunnable(tip));
	}
	
	// Vibrator
	
	static void vibrate(String pattern)
	{
		// Pattern is space-separated milliseconds: first a delay, then alternating on and off
		// times, and -1 means no repeat. e.g. "0 100 50 200" vibrates 100 ms, pauses 50 ms, then
		// vibrates 200 ms. Any non-number, such as the empty part left by a double space, makes
		// parseLong throw and nothing vibrates.
		try {
			String[] parts = pattern.split(" ");
			if (parts.length < 1)
				return;
			Vibrator v =(Vibrator) instance.getSystemService(Service.VIBRATOR_SERVICE);
			long[] vec = new long[parts.length];
			for (int i=0;i<parts.length;++i) {
				vec[i] = Long.parseLong(parts[i]);
			}
			v.vibrate(vec, -1);
		} catch (Exception e) {
			
		}
	}
	
	// AdvertisingId
	
	static String getAdvertisingId()
	{
		// Delegates entirely to the channel.
		return MessiahNativeActivity.channel.getAdvertisingId();
	}
	
	// GetSignature
	
	static String getSignature() {
        // Returns the SHA-1 digest of the first signing certificate in Base64, or "" on any error;
        // Base64.DEFAULT ends the text with a line break.
        String ret = "";
        try {
            PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(packageInfo.signatures[0].toByteArray());
			byte[] publicKey = sha1.digest();
			ret = Base64.encodeToString(publicKey, Base64.DEFAULT);
        }
        catch (Exception e) {
        }
        return ret;
	}

	/**
	 * Returns false below API 24, where multi-window mode does not exist, and false if the query
	 * throws.
	 */
	public static boolean isGameInMultiWindowMode() {
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return false;
			}
			ret = instance.isInMultiWindowMode();
		}
		catch (Exception e){
		}
		return ret;
	}

	static String getPackageIdentifier() {
		return instance.getPackageName();
	}
	
	/**
	 * Called first in onCreate, before any other engine work.
	 */
	public native static void NativeRegisterClass();
	
	public native void NativeRegisterActivity();
	
	public native void NativeOnGlobalLayoutChanged(int width, int height, boolean multiWindowMode);

	static {
        // Loads libGame.so when the class is first loaded, so the native methods are bound before
        // onCreate calls them.
        System.loadLibrary("Game");
    }
}
