/*
 * Scans a barcode, either from the live camera preview or from a picture picked in the gallery,
 * and returns its text to the caller in the result extra. The camera opens once a preview surface
 * exists: in surfaceCreated, or on a resume that finds the surface still alive. A
 * CaptureActivityHandler is then created, which delivers decodes to handleDecode. onPause quits
 * that handler and closes the camera. A gallery pick comes back in onActivityResult, is decoded to
 * a reduced bitmap, and is read by zxing's MultiFormatReader in scanBitmap. Both paths set the
 * result and finish.
 */
package com.bellelor.brandkfc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import camera.CameraManager;
import decoding.CaptureActivityHandler;
import decoding.DecodeFormatManager;
import decoding.InactivityTimer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

import com.hp.mit.atmobile.kfc.R;
import com.mining.app.zxing.view.ViewfinderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	/**
	 * Exists only while the camera is open; onPause quits and nulls it, so the next initCamera
	 * makes a new one.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
	 * once or wait for the callback.
	 */
	private boolean hasSurface;
	/**
	 * decodeFormats and characterSet are reset to null on each resume and passed as they are to
	 * CaptureActivityHandler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private static final float BEEP_VOLUME = 0.10f;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// CameraManager must be initialised here, before onResume and onPause call
		// CameraManager.get().
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		Button btnReturn = (Button) findViewById(R.id.button_back);
		btnReturn.setOnClickListener(new BackClickListener(this));

		Button btnFromAlbum = (Button) findViewById(R.id.bt_fromAlbum);
		btnFromAlbum.setOnClickListener(new AlbumClickListener(this));

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// activity在paused时但不会stopped,因此surface仍旧存在；
			// surfaceCreated()不会调用，因此在这里初始化camera
			initCamera(surfaceHolder);
		} else {
			// 重置callback，等待surfaceCreated()来初始化camera
			surfaceHolder.addCallback(this);
			// Camera preview needs push-buffer surfaces on platforms before Honeycomb; later
			// platforms set the type themselves.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		decodeFormats = null;
		characterSet = null;

		playBeep = true; // 初始化时总是beep
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal, that is silent or vibrate, turns the beep off;
		// initBeepSound then creates no player.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}

		// Runs on each resume, but builds the player only once, while mediaPlayer is null.
		initBeepSound();
		vibrate = true; // 初始化时总是振动
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped before the camera driver is closed.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 1001 is the request code that AlbumClickListener uses.
		case 1001:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					ContentResolver contentResolver = getContentResolver();
					Cursor cursor = contentResolver.query(uri, proj, null,
							null, null);
					// No cursor, row or path column leaves no path: the scan below then cancels.
					String path = null;
					if (cursor != null) {
						int column_index = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						if (cursor.moveToFirst() && column_index >= 0) {
							path = cursor.getString(column_index);
						}
						cursor.close();
					}
					// A null path makes new File throw. decodeBitmapFromPath catches that and
					// returns null, and scanBitmap then fails on the null bitmap and finishes with
					// no result set.
					Bitmap bitmap = this.decodeBitmapFromPath(path);
					scanBitmap(bitmap);// 触发扫描图片的方法
				}
			}
			break;
		}
	}
	
	/**
	 * Returns the picture at a quarter of its width and height, 16 times fewer pixels, in RGB_565
	 * at two bytes per pixel; 4000 by 3000 gives 1000 by 750. Any failure, including a null path,
	 * returns null.
	 */
	public Bitmap decodeBitmapFromPath(String pathName) {
		Bitmap bitmap = null;
		try {
			// 读取图片
			FileInputStream fis = new FileInputStream(new File(pathName));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 4;
			//设置色彩显示模式
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			opts.inInputShareable = true;

			bitmap = BitmapFactory.decodeStream(fis, null, opts);

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Decodes a picked picture with zxing, using the formats in DecodeFormatManager.FORMATS and
	 * UTF8 text, then finishes in every case.
	 */
	private void scanBitmap(Bitmap bitmap) {
		MultiFormatReader multiFormatReader = new MultiFormatReader();
		Hashtable<DecodeHintType, Object> hintMap = new Hashtable<DecodeHintType, Object>(2);
		Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		decodeFormats.addAll(DecodeFormatManager.FORMATS);
		hintMap.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		hintMap.put(DecodeHintType.CHARACTER_SET, "UTF8");
		multiFormatReader.setHints(hintMap);
		Result rawResult = null;
		try {
			// Throws when no code is found or the bitmap is null. The catch prints the error and
			// finish runs with no result set, which the caller receives as RESULT_CANCELED.
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(this, bitmap)));
			rawResult = multiFormatReader.decode(binaryBitmap);
			if (rawResult != null) {
				Intent intent = new Intent();
				intent.putExtra("result", rawResult.toString());
				setResult(RESULT_OK, intent);
			} else {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
		}
	}

	/**
	 * 处理扫描结果
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Reports activity to the inactivity timer, then beeps and vibrates as onResume set up.
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		String resultString = rawResult.getText();
		// Empty text is returned as RESULT_CANCELED; any other text goes back in the result extra
		// with RESULT_OK.
		if (resultString.equals("")) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("result", resultString);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * An IOException or RuntimeException while opening the camera returns before any handler
	 * exists, so no decoding starts; a handler that is already present is kept.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation opens the camera; surfaceDestroyed clears the flag for the next
		// one.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Null before the camera opens and after onPause.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * Loads the beep from raw resources at BEEP_VOLUME, a tenth of full volume on each channel. An
	 * IOException drops the player, so playBeepAndVibrate then stays silent.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// While this screen is shown, the volume keys adjust the music stream that the beep
			// plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	/**
	 * Field initialisers run before onCreate, so the listener already exists when initBeepSound
	 * attaches it.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new BeepListener(this);

	/** The scan's back button: no result. */
	static class BackClickListener implements View.OnClickListener {
		private final MipcaActivityCapture act;

		BackClickListener(MipcaActivityCapture act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			act.finish();
		}
	}

	/** Picks a picture from the album to decode instead of the camera's preview. */
	static class AlbumClickListener implements View.OnClickListener {
		private final MipcaActivityCapture act;

		AlbumClickListener(MipcaActivityCapture act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pick.setType("image/*");
			act.startActivityForResult(pick, 1001);
		}
	}

	/** Rewinds the beep after it played, for the next one. */
	static class BeepListener implements MediaPlayer.OnCompletionListener {
		BeepListener(MipcaActivityCapture act) {
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	}

	/** The luminance of a decoded picture, for zxing. */
	static class BitmapLuminanceSource extends LuminanceSource {
		private final LuminanceSource source;

		BitmapLuminanceSource(Context context, Bitmap bitmap) {
			super(bitmap.getWidth(), bitmap.getHeight());
			// One ARGB int per pixel, width times height of them. A 1000 by 750 bitmap fills
			// 750000 ints, which RGBLuminanceSource turns into luminance.
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		}

		@Override
		public byte[] getRow(int y, byte[] row) {
			// Rows and the full matrix are read from the RGBLuminanceSource built in the
			// constructor.
			return source.getRow(y, row);
		}

		@Override
		public byte[] getMatrix() {
			return source.getMatrix();
		}
	}
}
