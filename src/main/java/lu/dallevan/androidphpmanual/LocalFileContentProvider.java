/*
 * Serves read-only files from the app's private "smartmobile" apps directory, falling back to
 * bundled assets. onCreate sets APPS_DIR, which openFile and openAssetFile both rely on. openFile
 * opens the URI path only when its canonical path lies under that directory. openAssetFile looks
 * for the same relative path under APPS_DIR first and otherwise opens the asset. Every other
 * provider operation throws UnsupportedOperationException.
 */
package lu.dallevan.androidphpmanual;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileContentProvider extends ContentProvider {

	// The apps folder of SmartMobileResourceManager: app_smartmobile/apps in this app's data dir.
	private String APPS_DIR;

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		File file = new File(uri.getPath());
		// Canonical paths resolve ".." and symbolic links, so a path that climbs out of the apps
		// directory is refused.
		if (!isInsideAppsDir(file)) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private boolean isInsideAppsDir(File file) {
		try {
			// The canonical form drops APPS_DIR's trailing "/", so it is added back; otherwise a
			// sibling such as ".../apps2/x" would pass the prefix test.
			String base = new File(APPS_DIR).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// Failing to resolve either path counts as outside the directory.
			return false;
		}
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		// 优先使用应用数据目录中的文件，否则从 Asset 目录读取
		AssetManager am = getContext().getAssets();
		// Drops the leading "/", so "/www/index.html" becomes "www/index.html", relative to both
		// the assets and APPS_DIR.
		String assertPath = uri.getPath().substring(1);
		String path1 = "/sdcard/demo_user/" + assertPath;
		File f1 = new File(path1);

		AssetFileDescriptor ret;
		// APPS_DIR already ends in "/", giving ".../apps/www/index.html".
		String path2 = APPS_DIR
				+ assertPath;
		File f2 = new File(path2);
		if (f2.exists() && isInsideAppsDir(f2)) {
			Log.e("path2:", path2);
			uri = Uri.parse("content://" + "yum.superkfc.jscontent" + path2);
			// The base openAssetFile calls openFile with the rewritten URI, whose path is path2,
			// so the directory check runs again there.
			ret = super.openAssetFile(uri, mode);
		} else {
			try {
				ret = am.openFd(assertPath);
			} catch (IOException e) {
				e.printStackTrace();
				// Retries through openFile with the original URI, which only succeeds if that path
				// itself is inside APPS_DIR.
				ret = super.openAssetFile(uri, mode);
			}
		}
		return ret;
	}

	@Override
	public boolean onCreate() {
		// Must run before either open method is called, since both build paths from APPS_DIR.
		APPS_DIR = getContext().getDir("smartmobile", Context.MODE_PRIVATE).getAbsolutePath() + "/apps/";
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("Not supported by this provider");
	}

}
