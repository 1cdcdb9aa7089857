/*
 * Runs a game's Android host activity: it shows a splash and a download prompt, fetches any
 * missing data files into a cache folder, then swaps to the Cocos2d-x GL view. Native game code is
 * reached through the static methods and the instance field; they record requests in static fields
 * and post the UI work to mHandler on the main thread. Media picking starts another app for a
 * result and returns a path string through nativeSetMedia, and video playback flips a ViewFlipper
 * to a VideoView and plays a queue of clips. onPause ends the process unless a media pick is in
 * progress.
 */
package com.zalvanex.feelelectric;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Serves as its own touch listener for the intro layout, where touches move through the splash,
 * download prompt, confirm and sorry screens.
 */
public class FeelElectric extends Cocos2dxActivity implements View.OnTouchListener{
	//main activity
	public static FeelElectric instance;
	/**
	 * Returns null until launchCocos2d has assigned mGLView.
	 */
	public View mainView(){return mGLView;}
	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Filled from the GL view's size after its first layout pass; both stay 0 until then.
	 */
	static int screenWidth, screenHeight;

	//File writing
	public static String FILE_DIRECTORY = "/sdcard/FeelElectricFiles/";

	//Animation
	public ViewFlipper vf; //does screen switching for videos and others.
	public VideoView video;
	private MediaPlayer mp;


	//Static so can be referenced from static functions
	static boolean videoSkippable = false;

	/**
	 * Set before another app is launched for media, so that the onPause it causes does not kill
	 * the process; onActivityResult clears it.
	 */
	private static boolean pickingMedia = false;
	private static String mediaType;


	/**
	 * Result string handed to native code: a file path, an audio path with extra fields, or
	 * "cancelled"; reset to "" each time a picker starts.
	 */
	private static String pickedMedia = "";
	private static boolean playing = false;
	/**
	 * True only from onPrepared until the clip is removed, so touches before playback starts
	 * cannot skip a clip.
	 */
	private static boolean canTouch = false;
	private static boolean galleryVid = false;
	/**
	 * Queue of clip names from PlayVideos; null when no queue is active, which tells removeVideo
	 * to stop after the current clip.
	 */
	static String[] videoNames = null;
	/**
	 * Index into videoNames of the clip now playing; removeVideo advances it.
	 */
	static int currentVideo;
	static String videoPath;

	private MediaController mpController;
	private Timer logTimer;

	static {

		// Runs when the class is first initialised, so the native libraries are loaded before
		// onCreate calls nativeSetCachePath or any other native method.
		System.out.println("Init static libs");

		System.loadLibrary("cocos2d");
		System.loadLibrary("box2d");
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("game");
	}


	//camera
	private static final int ACTIVITY_SELECT_IMAGE = 1;
	/**
	 * Request codes tie each startActivityForResult call to its branch in onActivityResult.
	 */
	private static final int ACTIVITY_SELECT_VIDEO = 2;
	private static final int ACTIVITY_SELECT_AUDIO = 3;
	private static final int ACTIVITY_SELECT_CAMERA = 4;
	private static final int ACTIVITY_SELECT_VIDEOCAM = 5;
	public Uri camUri;
	public File camFile;

	/**
	 * Builds a per-second file name, fe_yyyy_MM_dd_HH_mm_ss.jpg, inside FILE_DIRECTORY; two calls
	 * in the same second give the same path.
	 */
	public static String createNewPicPath(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();

		String filename = FILE_DIRECTORY + "fe_" + df.format(now) + ".jpg";
		return filename;
	}
	/**
	 * Can be called from any thread: it only stores the type and posts the real work to the main
	 * thread through the handler.
	 */
	public static void startPickingMedia(String type){
		pickingMedia = true;
        Log.d("feelElectric", "startPickingMedia outer method.");

        mediaType = type;

		// Relies on onCreate having set instance; the runnable reads mediaType back from the
		// static field.
		instance.mHandler.post(instance.startPickingMediaPost);
	}

	/**
	 * Dispatches on the type string "image", "camera", "video", "videocam" or "music"; any other
	 * string starts nothing, so pickingMedia stays true and no result is sent back.
	 */
	public static void startPickingMediaHandled(String mediaType){
		Log.d("feelElectric", "pickMedia of type " + mediaType);
		Log.d("feelElectric", (mediaType.contentEquals("camera") ? "TRUE" : "FALSE"));
		if (mediaType.contentEquals("image")){
			Log.d("feelElectric", "pickMedia image");
            Intent chooseImageIntent = new Intent( Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            chooseImageIntent.setType("image/*");

			instance.startActivityForResult(chooseImageIntent, ACTIVITY_SELECT_IMAGE);
			// Cleared after the launch so a stale result cannot be read while the picker is open.
			pickedMedia = "";
            Log.d("feelElectric", "startPickingImage end");
		}
		else if (mediaType.contentEquals("camera")){
			Log.d("feelElectric", "pickMedia camera");
			// The file is kept on the instance because the camera result carries no path;
			// onActivityResult reads camFile.getPath() instead.
			instance.camFile = new File(createNewPicPath());
			instance.camUri = Uri.fromFile(instance.camFile);

			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, instance.camUri);

			instance.startActivityForResult( cameraIntent, ACTIVITY_SELECT_CAMERA );
			pickedMedia = "";
		}

		else if (mediaType.contentEquals("video")){
			Log.d("feelElectric", "pickMedia video");
			Intent chooseVideoIntent = new Intent( Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			chooseVideoIntent.setType("video/*");
			instance.startActivityForResult(chooseVideoIntent, ACTIVITY_SELECT_VIDEO);
			pickedMedia = "";
			Log.d("feelElectric", "pickMedia video end");

		}
		else if (mediaType.contentEquals("videocam")){
			Log.d("feelElectric", "pickMedia videocamera");
			Intent videoCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			instance.startActivityForResult(videoCameraIntent, ACTIVITY_SELECT_VIDEOCAM);

            pickedMedia = "";
		}
		else if (mediaType.contentEquals("music")){
			Log.d("feelElectric", "pickMedia music");
			Intent chooseAudioIntent = new Intent( Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            instance.startActivityForResult(chooseAudioIntent, ACTIVITY_SELECT_AUDIO);
            pickedMedia = "";
            Log.d("feelElectric", "pickMedia music end");
		}
		Log.d("feelElectric", "pickMedia end");
		  
	}
	
	/**
	 * Created with the activity on the main thread, so runnables posted from other threads run on
	 * the UI thread.
	 */
	final Handler mHandler = new Handler();
	final Runnable startPickingMediaPost = new Runnable() {
		public void run() {
			Log.d("feelElectric", "pickMedia post");
			startPickingMediaHandled(mediaType);
		}
	};

	/**
	 * Turns each picker result into a file path by querying the returned content URI for its DATA
	 * column; a non-OK result yields "cancelled". The result is always forwarded to native code at
	 * the end, even for an unknown request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("feelElectric", "onActivityResult");
		// Cleared first so that pauses from now on end the process again.
		pickingMedia = false;
		switch (requestCode){
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == Activity.RESULT_OK){
				Uri selectedImage = data.getData();
								
				String[] proj = { MediaStore.Images.Media.DATA };

				// Reads the first row only; the picked URI names a single item.
				Cursor cursor = managedQuery(selectedImage, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();

				pickedMedia = cursor.getString(column_index);
				Log.d("feelElectric", "gotImage: " + pickedMedia);
			}
			else{
				pickedMedia = "cancelled";
			}
		break;
		case ACTIVITY_SELECT_VIDEO:
			if (resultCode == Activity.RESULT_OK){
				Uri selectedVideo = data.getData();
								
				String[] proj = { MediaStore.Video.Media.DATA };

				Cursor cursor = managedQuery(selectedVideo, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();

				pickedMedia = cursor.getString(column_index);
				Log.d("feelElectric", "gotVideo: " + pickedMedia);
			}
			else{
				pickedMedia = "cancelled";
			}
		break;
		case ACTIVITY_SELECT_VIDEOCAM:
			if (resultCode == Activity.RESULT_OK){
				Uri selectedVideo = data.getData();
								
				String[] proj = { MediaStore.Video.Media.DATA };

				Cursor cursor = managedQuery(selectedVideo, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();

				pickedMedia = cursor.getString(column_index);
				Log.d("feelElectric", "gotVideo from camera: " + pickedMedia);
			}
			else{
				pickedMedia = "cancelled";
			}
		break;
		case ACTIVITY_SELECT_AUDIO:
			if (resultCode == Activity.RESULT_OK){
				try {
					Uri selectedAudio = data.getData();
					String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
					
					Cursor cursor = managedQuery(selectedAudio, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					int title_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
					
					cursor.moveToFirst();
					pickedMedia = cursor.getString(column_index);
					String albArt = "";
					String title = cursor.getString(title_index);
					// Audio results are packed as path, album art and title separated by commas,
					// with album art always empty, e.g. "/music/a.mp3,,Song Title".
					pickedMedia += "," + albArt + "," + title;
					Log.d("feelElectric", "got title: " + title + "; alb art: "+albArt);
				}
				catch (Exception e) {
					// Any failure while reading the audio row is reported to native code as
					// "cancelled".
					Log.d("feelElectric", "Exception: " + e.getMessage());
					pickedMedia = "cancelled";
				}

				Log.d("feelElectric", "gotAudio: " + pickedMedia);
			}
			else{
				pickedMedia = "cancelled";
			}
		break;
		case ACTIVITY_SELECT_CAMERA:
			if (resultCode == Activity.RESULT_OK){
				Log.d("feelElectric", "got picture");
				Log.d("feelElectric", "picture uri was null");
				// Uses the file chosen before launch, since the camera writes to EXTRA_OUTPUT
				// rather than returning data.
				pickedMedia = camFile.getPath();
				Log.d("feelElectric", "gotPicture from camera: " + pickedMedia);
			}
			else{
				pickedMedia = "cancelled";
			}
		break;
		}

		// Runs on the main thread after every result case, so native code receives exactly one
		// string per picker launch.
		Cocos2dxActivity.nativeSetMedia(pickedMedia);
	}

	public static boolean isVideoPlaying(){
		return playing;
	}

	/**
	 * Starts a queue of clips; each entry may end in ";S" to make it unskippable, e.g.
	 * "intro.mp4;S" plays "intro.mp4" with touch skipping off. Later entries are started from
	 * removeVideo as each clip finishes or is skipped.
	 */
	public static void PlayVideos(String[] vidSeq){
		Log.d("feelElectric", "PlayVideos");
		videoNames = vidSeq;
		currentVideo = 0;
		String firstVid = vidSeq[0];
		boolean isSkip = true;

		Log.d("feelElectric", "PlayVideos firstvid:" + firstVid);
		// Everything from the first ";S" on is cut off, so "a.mp4;Sx" also becomes "a.mp4".
		if (firstVid.contains(";S")){
			isSkip = false;
			firstVid = firstVid.substring(0, firstVid.indexOf(";S"));
		}
		Log.d("feelElectric", "PlayVideos firstvid:" + firstVid);
		PlayVideo(firstVid, isSkip);

	}

	/**
	 * Stores the clip in static fields and posts playVideoPost; the player is set up later on the
	 * main thread, so playing only turns true in onPrepared.
	 */
	public static void PlayVideo(String vidPath, boolean isSkip){
		Log.d("feelElectric", "PlayVideo public");
		videoPath = vidPath;
		videoSkippable = isSkip;
		galleryVid = false;
		instance.mHandler.post(instance.playVideoPost);
		Log.d("feelElectric", "PlayVideo public end");
	}
	
	/**
	 * Gallery clips get a media controller with a Back button and ignore touch skipping;
	 * videoSkippable keeps whatever value the last clip left.
	 */
	public static void PlayGalleryVideo(String vidPath){
		Log.d("feelElectric", "PlayVideo public");
		videoPath = vidPath;
		galleryVid = true;

		instance.mHandler.post(instance.playVideoPost);

		
		Log.d("feelElectric", "PlayVideo public end");
	}

	/**
	 * Reads videoPath from the static field rather than its parameters, which carry the same
	 * values.
	 */
	private static void handledPlayVideo(String vidPath, boolean isSkip){
		Log.d("feelElectric", "PlayVideo called.");

		// Clears the no-limits layout flag while a video shows; removeVideo adds it back.
		instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		// Child 1 of the flipper holds the VideoView; child 0 is the game view.
		instance.vf.setDisplayedChild(1);
		Log.d("feelElectric", "VideoPath: " + videoPath);
		Uri video = Uri.parse(videoPath);

		instance.video.setVideoURI(video);
		instance.video.setVisibility(View.VISIBLE);
		Log.d("feelElectric", "PlayVideo end.");

	}

	/**
	 * Posted by PlayVideo, so the clip starts only after the current handler task, including any
	 * removeVideo in progress, has finished.
	 */
	final Runnable playVideoPost = new Runnable() {
	    public void run() {
	        handledPlayVideo(videoPath, videoSkippable);
	    }
	};

	/**
	 * Only gallery clips can be closed this way; the Back button added in onPrepared calls this.
	 */
	public void goBack(View view){
		if (galleryVid)
			removeVideo(null);
	}
	/**
	 * Stops the current clip and either queues the next one or ends playback, then restores the
	 * game view. Called on completion, on a skipping touch and from goBack.
	 */
	private static void removeVideo(MediaPlayer mp){
		Log.d("feelElectric", "removeVideo");
		instance.video.stopPlayback();

		instance.video.clearFocus();
		canTouch = false;
		// Advanced even outside a queue; it is only read while videoNames is set.
		currentVideo += 1;

		Log.d("feelElectric", "removeVideo#"+currentVideo);

		// With no queue, playback simply ends.
		if (videoNames != null){
			if (currentVideo < videoNames.length){
				Log.d("feelElectric", "playingnextvideo");
				String firstVid = videoNames[currentVideo];
				
				boolean isSkip = true;
				if (firstVid.contains(";S")){
					isSkip = false;
					firstVid = firstVid.substring(0, firstVid.indexOf(";S"));
				}
				Log.d("feelElectric", "PlayVideos firstvid:" + firstVid);

				// Set now so isVideoPlaying stays true across the gap between two queued clips.
				playing = true;
				PlayVideo(firstVid, isSkip);
			}
			else{
				Log.d("feelElectric", "removeVideo settofalse 1");
				videoNames = null;
				playing = false;
			}
		}
		else{
			Log.d("feelElectric", "removeVideo settofalse 2");
			playing = false;
		}
		// These resets run before the posted playVideoPost, so when a next clip is queued,
		// handledPlayVideo flips back to child 1 right after the switch to child 0 below.
		instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		instance.video.setVisibility(View.INVISIBLE);
		instance.video.setVideoURI(null);
		// Back to the game view, child 0.
		instance.vf.setDisplayedChild(0);
	}
	
	

	//This is the OS Splash
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The base class must run first; the rest of this method uses the window and the
		// resources.
		super.onCreate(savedInstanceState);
		
		// Replaces the static default with a folder in the app's external cache, and gives the
		// same path to native code before anything is downloaded.
		FILE_DIRECTORY = getApplicationContext().getExternalCacheDir().toString()+ "/FeelElectricFiles/";
		System.out.println("FE_J - FileDirectory will be:"+FILE_DIRECTORY);
		Cocos2dxActivity.nativeSetCachePath(FILE_DIRECTORY);

		// Set early because the static methods and the listeners set later all go through
		// instance.
		instance = this;
		try{
			File pics = new File("/sdcard/Pictures/");
			if (!pics.exists()){
				pics.mkdir();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}





		// Logs memory use every two seconds, first after a two-second delay; onDestroy cancels the
		// timer.
		logTimer = new Timer();
		int delay = 2000;
		logTimer.scheduleAtFixedRate(new TimerTask() {

			public void run() {
				Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
				Debug.getMemoryInfo(memoryInfo);
				// The Debug.MemoryInfo totals are in kilobytes, so dividing by 1024 gives
				// megabytes, e.g. 51200 kB becomes 50.00 MB.
				String memMessage = String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
						memoryInfo.getTotalPss() / 1024.0,
						memoryInfo.getTotalPrivateDirty() / 1024.0,
						memoryInfo.getTotalSharedDirty() / 1024.0);

				Log.d("feelElectric", memMessage);
			}

		}, delay, delay);

		
		
		// Keeps the screen on and draws full screen behind the system bars while the intro shows.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// The intro layout is a single LinearLayout whose background image changes for each
		// screen; this activity takes its touches.
		setContentView(R.layout.intro);
		layout = (LinearLayout)findViewById(R.id.layout);
		layout.setOnTouchListener(this);
		layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash));
		
		// The splash starts the touch state machine in onTouch; after it come isInitialShowing,
		// isConfirmShowing and isSorryShowing.
		isSplashShowing = true;
		
		
		System.out.println("FE_J - on Create");

		// Holds the names from the file list that are not yet in FILE_DIRECTORY; the Downloader
		// fetches exactly these.
		filesToRead = new ArrayList<String>();
		try{
			File files = new File(FILE_DIRECTORY);
			if (!files.exists()){
				files.mkdir();
                System.out.println("FE_J - Create: " + FILE_DIRECTORY);

                try {
                    File f = new File(FILE_DIRECTORY+".nomedia");
                    f.createNewFile();
                }catch(Exception e){
                    System.out.println("FE_J - Could not create .nomedia file to omit from gallery scan.");
                }
            }
            else{
                System.out.println("FE_J - Already exists: " + FILE_DIRECTORY);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

		try{
			final File[] list = new File[1];
			// The list is fetched on a worker thread, and the array lets that thread hand back its
			// result.
			Thread listReader = new Thread(new Runnable(){ // Android refuses network calls on the main thread
				public void run(){
					list[0] = getFileFromCloud("FeelElectricFiles.txt");
				}
			});
			listReader.start();
			// Blocks the main thread until the list download ends, because the lines below read
			// the file at once.
			listReader.join();
			File file = list[0];
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String input = "";

			while(input != null){
				input = br.readLine();
				// Blank lines are skipped and names are trimmed before use.
				if (input != null && !"".equals(input.trim())){
					String name = input.trim();
					try{
						File f = new File(FILE_DIRECTORY+name);
						// Files already present are never fetched again; a partly written one is
						// stored as .part, so its name still counts as missing.
						if (!f.exists()){
							filesToRead.add(name);
						}
					}
					catch (Exception e){
						System.err.println("FE_J - Error copying " + input);
						e.printStackTrace();
					}
				}
			}
			br.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		System.out.println("FE_J - Files to read in: "+filesToRead.size());


		// Make a slight delay (3 seconds)
		Thread splashTread = new Thread(new Runnable(){
			// After three seconds, moves from the splash to the download prompt unless a touch has
			// already done so; the change is posted to the main thread because views may only
			// change there.
			public void run(){
				try {
					Thread.sleep(3000);
					if(isSplashShowing) {
						Runnable removeSplash = new Runnable() {
							public void run() {
								layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_add_data));
						
								isSplashShowing = false;
								isInitialShowing = true;
							}
						};
						mHandler.post(removeSplash);

					}
				}
				catch (Exception e) {

					e.printStackTrace();
				}
				
			}
		});

		splashTread.start();

        // With files missing, the prompt waits for the user in onTouch; otherwise the game starts
        // at once.
        if(filesToRead.size() > 0){
			System.out.println("FE_J - Init background data");
            System.out.println("Files to read:" + filesToRead);
        }
		else{
			System.out.println("FE_J - No files to read, already existing on sdcard.");


			// Shows the splash again, stops intro touches and posts launchCocos2d; both posts run
			// on the main thread in order.
			Thread downloadSplash = new Thread(new Runnable() {
				public void run() {
					try {

							Runnable showSplash = new Runnable() {
								public void run() {
									layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash));

									layout.setOnTouchListener(null);
								}
							};
							mHandler.post(showSplash);
							mHandler.post(new Runnable() {
								public void run() {

									launchCocos2d();

								}
							});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});


			downloadSplash.start();
		}
				
	}

	/**
	 * Downloads one file from the base URL, which a system property can replace, into
	 * FILE_DIRECTORY and returns its File. Returns null when the name resolves outside that folder
	 * or when an exception occurs.
	 */
	public static File getFileFromCloud(String filename){
        System.out.println("FE_J - Read from google cloud: "+ filename);
        String urlString = System.getProperty("feelelectric.cloud", "http://commondatastorage.googleapis.com/feelectric/") + filename;

        try{
			File target = new File(FILE_DIRECTORY+filename);
			// Checked before any network access, so a rejected name never creates a file.
			if (!isInsideFileDirectory(target)){
				System.err.println("ERROR: FILE NAME OUTSIDE FILE DIRECTORY:"+ filename);
				return null;
			}

			URL url = new URL(urlString);

			//Written apart until whole, so that a download cut short is fetched again at the next start.
			File part = new File(FILE_DIRECTORY+filename+".part");
			// Closes both streams even when reading fails partway, and copies in 1 KB chunks until
			// read returns no more bytes.
			try (InputStream is = url.openStream(); FileOutputStream fos = new FileOutputStream(part)){
				byte[] buf = new byte[1024];
				int len = 0;

				while((len = is.read(buf)) > 0){
					fos.write(buf, 0, len);
				}

				fos.flush();
			}
			// The rename result is not checked; the existence test below only logs.
			part.renameTo(target);

			if (!target.exists())
				System.err.println("ERROR: THE FILE COULD NOT BE CREATED:"+ filename);

			return target;

		}
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and requires a separator after the
	 * base, so a sibling like FeelElectricFilesX does not pass as inside FeelElectricFiles. Throws
	 * IOException when a path cannot be resolved, which getFileFromCloud catches.
	 */
	private static boolean isInsideFileDirectory(File f) throws IOException {
		String base = new File(FILE_DIRECTORY).getCanonicalPath();
		String target = f.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}


	/**
	 * Replaces the intro layout with the game layout and wires the VideoView used for cutscenes;
	 * it must run on the main thread. From here on onPause and onResume forward to the GL view.
	 */
	public void launchCocos2d(){
		Log.d("feelElectric", "launchCocos2d");
		inCocosUniverse = true;
		String packageName = getApplication().getPackageName();
		super.setPackageName(packageName);
		setContentView(R.layout.game_demo);


		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
		mGLView.setTextField((EditText) findViewById(R.id.textField));

		vf = (ViewFlipper)findViewById(R.id.ViewFlipper01);




		// Posted so the size is read after layout; read right away it would be 0.
		mGLView.post(new Runnable() {
			@Override
			public void run() {
				FeelElectric.screenHeight = mGLView.getHeight();
				FeelElectric.screenWidth = mGLView.getWidth();
			}
		});

		// The listeners are attached only once, on the first launch of the game view.
		if (instance.video == null){

			instance.video = (VideoView)instance.findViewById(R.id.videoView);
			instance.video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d("feelElectric", "calling onpreparedlistener2");
					instance.video.requestFocus();
					instance.mp = mp;
					
					Log.d("feelElectric", "is" + (galleryVid ? "" : " not") + " a gallery vid");
					if (galleryVid){
						Log.d("feelElectric", "adding mediaController");
						instance.video.setMediaController(instance.mpController = new MediaController(instance));
						// The Back button is sized at 6% of the screen each way, e.g. 76 by 48
						// pixels on a 1280 by 800 screen.
						FrameLayout.LayoutParams l = new FrameLayout.LayoutParams((int)(screenWidth*.06),(int) (screenHeight*.06));
						
						Button b = new Button(instance);
						b.setText("Back");
						b.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								goBack(null);	
							}
						});
						instance.mpController.addView(b, l);
					}
					else{
						instance.video.setMediaController(null);

					}
					
					
					// Playback starts only once the clip is prepared; playing and canTouch turn
					// true at the same point.
					mp.start();
	 				playing = true;
					canTouch = true;
					FeelElectric.this.video.requestFocus();
					
				}
				
			});
			// A finished clip is handled like a skipped one, so a queue moves on either way.
			instance.video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("feelElectric", "calling oncompletelistener");
					removeVideo(mp);
				}
			});
			// A touch skips the clip only when it has started, is marked skippable and is not a
			// gallery clip; otherwise the touch passes on.
			instance.video.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v,	MotionEvent event) {
					boolean b = false;
					if (canTouch && videoSkippable && !galleryVid){

						Log.d("feelElectric", "calling ontouchlistener");
						
						removeVideo(instance.mp);
						canTouch = false;
						b = true;
					}
 					return b;
				}
			});
		}
		
	}

	/**
	 * The intro layout, set in onCreate; its background image shows which intro screen is current.
	 */
	private LinearLayout layout;

	private boolean isSplashShowing = false;
	private boolean isInitialShowing = false;
	private boolean isConfirmShowing = false;
	private boolean isSorryShowing = false;

	//Checks whether the point lies in the rect; the rects here have top below bottom.
	private boolean contains(Rect rect, int x, int y){
		// With such a rect a point inside has y between bottom and top, e.g. between 496 and 624
		// on an 800-pixel-high screen.
		return ( x >= rect.left && x <= rect.right && y <= rect.top && y >= rect.bottom);
	}

	private boolean inCocosUniverse = false;
	private ArrayList<String> filesToRead;
	/**
	 * Set once the download begins, so the intro screens ignore all touches from then on.
	 */
	private boolean disregardAllTouches = false;

	//All touches that happen on the screen. So disregard things like the progress bar.
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		// Drives the intro screens: the splash goes to the prompt; the prompt's OK checks space
		// and downloads, and its Cancel shows the confirm screen. The confirm screen's OK closes
		// the app and its Cancel goes back to the prompt; the sorry screen's OK closes the app.
		if (!disregardAllTouches){
			if (isSplashShowing){
				layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_add_data));
				
				isSplashShowing = false;
				isInitialShowing = true;
			}
			//If not splash screen, either the "Read Data" dialog or the "Cancel" dialog
			else{
				
				System.out.println("FE_J - " + event.getX() + ","+ event.getY());
				System.out.println("FE_J - Clicked ok, read:" +filesToRead);

				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The button areas are fractions of the display size, so they line up with the
				// background images at any resolution.
				int ht = displaymetrics.heightPixels;
				int wt = displaymetrics.widthPixels;
				int value = 0;
				final int OK = 1;
				final int CANCEL = 2;
				if (!isSorryShowing){
					// On a 1280 by 800 display this is x from 358 to 627 and y from 496 to 624, so
					// a touch at (400, 550) counts as OK.
					Rect okRect = new Rect((int)(.28f*wt), (int)(.78f*ht), (int)(.49f*wt), (int)(.62f*ht));

					Rect cancelRect = new Rect((int)(.58f*wt), (int)(.78f*ht), (int)(.79f*wt), (int)(.62f*ht));
					if (contains(okRect, (int)event.getX(), (int)event.getY())) {
						value = OK;	//OK
					} 
					else if (contains(cancelRect, (int)event.getX(), (int)event.getY())) {
						value = CANCEL;	//Cancel
					}
				}
				//Sorry box
				else{
					// The sorry screen has a single centred OK button, so Cancel is never detected
					// while it shows.
					Rect okRect = new Rect((int)(.36f*wt), (int)(.78f*ht), (int)(.6f*wt), (int)(.62f*ht));

					if (contains(okRect, (int)event.getX(), (int)event.getY())) {
						value = OK;	//OK
					} 
				}




					
				// A touch outside every button leaves value at 0 and changes nothing.
				if (value == OK && isConfirmShowing){
					finish();
				}
				else if (value == CANCEL && isConfirmShowing){
					System.out.println("Cancel and is confirm");
					layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_add_data));

					isInitialShowing = true;
					isConfirmShowing = false;
				}
				
				else if (value == OK && isInitialShowing){
					// Free space is blocks times block size, computed as a long so large cards do
					// not overflow an int.
					StatFs stats = new StatFs("/sdcard/");
					long bytesAvailable = (long)stats.getBlockSize() * stats.getAvailableBlocks();


					// Bytes to megabytes; below 165 MB the sorry screen is shown instead of
					// downloading.
					float mbAvailable = bytesAvailable/1024.f/1024.f;
					if (mbAvailable < 165){
						isInitialShowing = false;
						isConfirmShowing = false;
						isSorryShowing = true;
						layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_sorry));

						Toast.makeText(this, "You either do not have external storage or you don't have enough space. Please cancel and put in a memory card or free up some space." , Toast.LENGTH_LONG).show();
					}
					else{
						layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_progress));

						disregardAllTouches = true;
						// Passes the same list built in onCreate; the task runs on a background
						// thread and launches the game when it ends.
						Downloader downloads = new Downloader(this, filesToRead);
						downloads.execute( (Object)null);
					}
				}
				else if (value == CANCEL && isInitialShowing){
					
					layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_close));

					isInitialShowing = false;
					isConfirmShowing = true;
				}
				
				else if (value == OK && isSorryShowing){
					finish();
				}
			}
		}
		
        // Always returns false, so the touch is not consumed here.
        return false;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the memory logger so its thread does not keep running after the activity is gone.
		logTimer.cancel();
	}

	/**
	 * The back key does nothing in this activity.
	 */
	@Override
	public void onBackPressed()
	{
	  // Don't do anything here
	}
	
	/**
	 * Downloads the missing data files one after another behind a progress dialog, then shows the
	 * splash for three seconds and launches the game.
	 */
	public class Downloader extends AsyncTask<Object, String, Void> { 	       
        private ProgressDialog mDialog;
        private FeelElectric mActivity;
		private ArrayList<String> filenames;  
        public Downloader(FeelElectric activity, ArrayList<String> filenames) { 
            mActivity = activity; 
            this.filenames = filenames;
        }

        @Override
        protected void onPreExecute() { 
            mDialog = new ProgressDialog(mActivity);
            mDialog.setMessage("Loading...");
            mDialog.show();            
        }

        @Override
        protected Void doInBackground(Object... args) {
            for (int i = 0; i < filenames.size(); i++){
                // Progress is reported before each file, so with 4 files the dialog shows 0%, 25%,
                // 50% and 75% and never reaches 100%.
                int pct = (int)(((float)i / filenames.size())*100);
            	publishProgress(""+pct+"%");
            	try{
            		// A failure on one file is printed and the loop moves on to the next.
            		getFileFromCloud(filenames.get(i));
            	} catch(Exception e){
            		e.printStackTrace();
            	}
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(String... msg) {
        	mDialog.setMessage(msg[0]);
        	// Shows the dialog again if it has been closed while files are still loading.
        	if (!mDialog.isShowing())
        		mDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
           // Dismiss the progress dialog    
            mDialog.dismiss();
            // Keeps the intro ignoring touches until the game layout replaces it.
            mActivity.disregardAllTouches = true;
            Thread removeSplash = new Thread(new Runnable(){
                public void run(){
                    try{

                        Runnable showSplash = new Runnable() {
                            public void run() {
                                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash));
                                layout.setOnTouchListener(null);
                            }
                        };
                        mHandler.post(showSplash);

                        // The wait runs on its own thread so the main thread stays free to show
                        // the splash.
                        Thread.sleep(3000);
                        mHandler.post(new Runnable() {
                            public void run() {
                                mActivity.launchCocos2d();
                            }
                        });
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            });


            removeSplash.start();

            
        } 
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Unless a picker is open, any pause logs the device fields and ends the process, so the
        // app never resumes from the background.
        if (!pickingMedia){
            Log.d("feelElectric", ">>>>>>>>> PHONE DATA <<<<<<<<<");
            Log.d("feelElectric", "android.os.Build.PRODUCT == "+android.os.Build.PRODUCT );
            Log.d("feelElectric", "android.os.Build.MODEL == "+android.os.Build.MODEL );
            Log.d("feelElectric", "android.os.Build.DEVICE == "+android.os.Build.DEVICE );
            Log.d("feelElectric", "android.os.Build.MANUFACTURER == "+android.os.Build.MANUFACTURER);
            Log.d("feelElectric", "android.os.Build.TYPE == "+android.os.Build.TYPE );
            Log.d("feelElectric", "android.os.Build.BRAND == "+android.os.Build.BRAND );
            Log.d("feelElectric", "KILL PROCESS");

            // Ends the process at once; nothing below runs in this case.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

		// mGLView exists only after launchCocos2d, hence the guard here and in onResume.
		if (inCocosUniverse) {
			mGLView.onPause();
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		if (inCocosUniverse)
		mGLView.onResume();
	}
}
