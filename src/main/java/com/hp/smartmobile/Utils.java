/*
 * Static helpers for file and asset handling in an Android app: extracting and building zip
 * archives, copying and deleting directory trees, finding files by name, opening streams from
 * content, file and asset URIs, deflating byte arrays, and producing a persisted per-install
 * device token and MAC value. The zip extractors send every entry path through resolveEntryFile so
 * nothing lands outside the target directory. copyOrCoverDirectory recurses through
 * copyUseChannel, which uses delFileRecursively to clear a directory standing where a file must
 * go. The two identifier getters share the "application_settings" preferences and cache their
 * values in static fields after the first call. The copy, asset and compression helpers log
 * failures through log4j and report them as false, null or -1, while the zip and reader helpers
 * throw IOException.
 */
package com.hp.smartmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.hp.smartmobile.net.HttpClientProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class Utils {
    /**
     * Simple class name used as the log4j logger name in getLogger.
     */
    final static private String TAG = Utils.class.getSimpleName();
    /**
     * Passed by getHttpClient to AndroidHttpClient.newInstance as the user agent of every client
     * it builds.
     */
    public static final String USER_AGENT = "Smart Mobile Android Client";
    // A map of file extension to MIME type.
    public static final HashMap<String, String> MIME_TYPES_MAP = new HashMap<String, String>();

    /**
     * Cache filled by getDeviceToken on its first call; once non-null, later calls return it
     * without touching preferences or the telephony service.
     */
    private static String deviceToken;
    /**
     * Cache filled by getLocalMacAddress on its first call, like deviceToken; it may end up
     * holding a random UUID string rather than a hardware address.
     */
    private static String macAddress;

    static {
        // Keys are lowercase extensions without the dot. Several extensions share one type (jpe
        // and jpeg, mov and qt, mp3 and mpga), which matters for the reverse lookup in
        // getFileExtByMime.
        MIME_TYPES_MAP.put("avi", "video/x-msvideo");
        MIME_TYPES_MAP.put("bmp", "image/bmp");
        MIME_TYPES_MAP.put("gif", "image/gif");
        MIME_TYPES_MAP.put("jpe", "image/jpeg");
        MIME_TYPES_MAP.put("jpeg", "image/jpeg");
        MIME_TYPES_MAP.put("mov", "video/quicktime");
        MIME_TYPES_MAP.put("mp3", "audio/mpeg");
        MIME_TYPES_MAP.put("mp4", "video/mp4");
        MIME_TYPES_MAP.put("mpeg", "video/mpeg");
        MIME_TYPES_MAP.put("mpga", "audio/mpeg");
        MIME_TYPES_MAP.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES_MAP.put("pcm", "audio/x-pcm");
        MIME_TYPES_MAP.put("pgm", "image/x-portable-graymap");
        MIME_TYPES_MAP.put("pict", "image/pict");
        MIME_TYPES_MAP.put("png", "image/png");
        MIME_TYPES_MAP.put("pnm", "image/x-portable-anymap");
        MIME_TYPES_MAP.put("pntg", "image/x-macpaint");
        MIME_TYPES_MAP.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES_MAP.put("qt", "video/quicktime");
        MIME_TYPES_MAP.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES_MAP.put("ras", "image/x-cmu-raster");
        MIME_TYPES_MAP.put("snd", "audio/basic");
        MIME_TYPES_MAP.put("txt", "text/plain");
        MIME_TYPES_MAP.put("tiff", "image/tiff");
        MIME_TYPES_MAP.put("wav", "audio/x-wav");
        MIME_TYPES_MAP.put("wbmp", "image/vnd.wap.wbmp");

        MIME_TYPES_MAP.put("pdf", "application/pdf");
        MIME_TYPES_MAP.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES_MAP.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES_MAP.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES_MAP.put("doc", "application/msword");
        MIME_TYPES_MAP.put("xls", "application/vnd.ms-excel");
        MIME_TYPES_MAP.put("ppt", "application/vnd.ms-powerpoint");
    }

    /**
     * Looks the logger up on every call rather than storing it; all warnings below go through
     * here.
     */
    private static Logger getLogger() {
        return Logger.getLogger(TAG);
    }

    /**
     * Unzip a zip file into the directory
     */
    public static void unzipFile(String zipFile, String dir) throws IOException {
        // Streams are declared outside the try so the finally block can close whatever the loop
        // left open if an entry fails midway.
        ZipFile zfile = null;
        InputStream is = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            zfile = new ZipFile(zipFile);
            Enumeration<?> entries = zfile.entries();
            // A 10 KB copy buffer reused across all entries.
            byte[] buf = new byte[10240];
            int length = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // Directory entries are skipped, and directories are created only as parents of
                // file entries, so an empty directory in the archive is not reproduced.
                if (entry.isDirectory()) {
                    continue;
                }
                is = zfile.getInputStream(entry);
                String filename = entry.getName();
                // Backslash separators are rewritten to forward slashes, so an entry named
                // "img\\a.png" is extracted to dir/img/a.png.
                filename = filename.replaceAll("\\\\", "/");
                // Throws IOException if the entry would resolve outside dir, which aborts the
                // whole extraction with earlier entries already written.
                File file = resolveEntryFile(dir, filename);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                while ((length = is.read(buf)) > 0) {
                    bos.write(buf, 0, length);
                }
                // Each entry's streams are closed inside the loop before the next entry reuses the
                // variables; the finally block only handles the entry in progress when an
                // exception escapes.
                bos.close();
                is.close();
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zfile != null) {
                zfile.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Unzip the zip stream file into a directory
     */
    public static void unzipStream(ZipInputStream zis, String dir) throws IOException {
        // Unlike unzipFile, entries are read in archive order from one stream. The method closes
        // zis itself in the finally block, so the caller cannot reuse it afterwards.
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            byte[] buf = new byte[10240];
            int length = 0;

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }
                String filename = ze.getName();
                filename = filename.replaceAll("\\\\", "/");
                File file = resolveEntryFile(dir, filename);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                // read on a ZipInputStream returns -1 at the end of the current entry, so this
                // loop copies exactly one entry before getNextEntry moves on.
                while ((length = zis.read(buf)) > 0) {
                    bos.write(buf, 0, length);
                }
                bos.close();
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Guards extraction against entry names such as "../x" that climb out of dir. The base path is
     * canonicalized and given a trailing separator so a sibling like "/data/out2" cannot pass a
     * prefix test against "/data/out". For dir "/data/out" and entry "../etc/x", the canonical
     * target "/data/etc/x" fails startsWith("/data/out/") and an IOException is thrown. The
     * returned File is the non-canonical dir/filename.
     */
    private static File resolveEntryFile(String dir, String filename) throws IOException {
        String basePath = new File(dir, "").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File file = new File(dir, filename);
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target directory: " + filename);
        }
        return file;
    }

    /**
     * create zip file according a folder.
     */
    public static void zipFolder(String zipFolder, String zipFile) throws IOException {
        // Entries are named relative to zipFolder, without the folder's own name: a folder holding
        // a.txt and sub/b.txt yields entries "a.txt" and "sub/b.txt".
        File filesFolder = new File(zipFolder);
        ZipOutputStream outZip = null;
        FileOutputStream fos = null;
        try {
            if (filesFolder.isDirectory()) {
                File[] files = filesFolder.listFiles();
                // If zipFolder is not a directory or is empty, no zip file is created at all and
                // the method returns without error.
                if (files != null && files.length > 0) {
                    fos = new FileOutputStream(zipFile);
                    outZip = new ZipOutputStream(fos);
                    for (File file : files) {
                        appendZip(file, file.getName(), outZip);
                    }

                    // finish writes the central directory, and close here also closes fos; the
                    // closes in the finally block cover the path where an exception left the loop
                    // early.
                    outZip.finish();
                    outZip.close();
                }
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (outZip != null) {
                outZip.close();
            }
        }
    }

    /**
     * Recursively writes file, or every file under it, into outZip, using entryName as the path
     * inside the archive and extending it with "/" and the child name at each level.
     */
    private static void appendZip(File file, String entryName, ZipOutputStream outZip) throws IOException {
        FileInputStream inputStream = null;
        try {
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(entryName);
                inputStream = new FileInputStream(file);
                // The file is opened before putNextEntry, so an unreadable file throws without
                // leaving a half-started entry in the archive.
                outZip.putNextEntry(zipEntry);
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outZip.write(buf, 0, len);
                }
                outZip.closeEntry();
                inputStream.close();
            } else {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File curFile : files) {
                        appendZip(curFile, entryName + "/" + curFile.getName(), outZip);
                    }
                } else {
                    // An empty directory is kept as an entry whose name ends in "/", which
                    // ZipEntry treats as a directory; unzipFile and unzipStream skip such entries
                    // on extraction.
                    ZipEntry zipEntry = new ZipEntry(entryName + "/");
                    outZip.putNextEntry(zipEntry);
                    outZip.closeEntry();
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * If the directory does not exist, then create the directory
     * If the destination folder already exists, then override it
     * If the srcDir is not a directory, then do not perform copy
     * operation.
     */
    public static boolean copyOrCoverDirectory(File srcDir, File destDir) {
        // result only reports whether destDir could be prepared as a directory; failures while
        // copying the children below do not change it.
        boolean result = false;
        if (srcDir.exists() && srcDir.isDirectory()) {
            if (!destDir.exists()) {
                if (destDir.mkdirs()) {
                    result = true;
                }
            } else {
                if (destDir.isDirectory()) {
                    result = true;
                } else if (destDir.delete() && destDir.mkdirs()) {
                    result = true;
                }
            }
            if (result) {
                String[] fileList = srcDir.list();
                // Files in destDir that are not in srcDir are left in place. Same-named files are
                // overwritten by copyUseChannel, and subdirectories are merged recursively.
                for (String fname : fileList) {
                    File curFile = new File(srcDir, fname);
                    File corFile = new File(destDir, fname);
                    if (curFile.isFile()) {
                        Utils.copyUseChannel(curFile, corFile);
                    } else {
                        Utils.copyOrCoverDirectory(curFile, corFile);
                    }
                }
            }
        }
        return result;
    }

    /**
     * If the destFile already exists, then override it.
     * After override it, then perform copy operation.
     *
     * @param srcFile  , the file which needs to be copied.
     * @param destFile , the destination file
     */
    public static boolean copyUseChannel(File srcFile, File destFile) {
        // Returns true only when the whole copy ran without an IOException. It returns false if
        // srcFile is missing or is a directory, or if destFile could not be replaced or written.
        int readResult;
        if (srcFile.exists() && !srcFile.isDirectory()) {
            if (!destFile.exists()) {
                try {
                    destFile.createNewFile();
                } catch (IOException e) {
                    getLogger().warn(e.toString(), e);
                    return false;
                }
            } else {
                // A directory at destFile is removed with its contents first, since a file cannot
                // be created over it.
                if (destFile.isDirectory()) {
                    if (delFileRecursively(destFile)) {
                        try {
                            destFile.createNewFile();
                        } catch (IOException e) {
                            getLogger().warn(e.toString(), e);
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    if (destFile.delete()) {
                        try {
                            destFile.createNewFile();
                        } catch (IOException e) {
                            getLogger().warn(e.toString(), e);
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
            FileChannel fout = null, fin = null;
            try {
                fout = (new FileOutputStream(destFile)).getChannel();
                fin = (new FileInputStream(srcFile)).getChannel();
                int readSum = 0;
                ByteBuffer buffer = ByteBuffer.allocate(1024 * 100);
                // Reads and writes use explicit positions, so readSum tracks the offset in both
                // channels. With the 100 KB buffer, a 250 KB file copies at offsets 0, 102400 and
                // 204800; the read at 256000 then returns -1 and ends the loop.
                while ((readResult = fin.read(buffer, readSum)) > 0) {
                    // flip limits the buffer to the bytes just read before they are written, and
                    // clear below readies it for the next read.
                    buffer.flip();
                    fout.write(buffer, readSum);
                    readSum += readResult;
                    buffer.clear();
                }
                return true;
            } catch (IOException e) {
                getLogger().warn(e.toString(), e);
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        getLogger().warn(e.toString(), e);
                    }
                }
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        getLogger().warn(e.toString(), e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes children first because File.delete cannot remove a non-empty directory. Only the
     * top-level delete decides the result, so a child that fails to delete shows up as false here.
     * A path that does not exist returns false.
     */
    public static boolean delFileRecursively(File file) {
        boolean rtnResult;
        if (file.isFile()) {
            rtnResult = file.delete();
        } else {
            File[] files = file.listFiles();
            if (files != null) {
                for (File listFile : files) {
                    if (listFile.isFile()) {
                        listFile.delete();
                    } else if (listFile.isDirectory()) {
                        delFileRecursively(listFile);
                    }
                }
            }
            rtnResult = file.delete();
        }
        return rtnResult;
    }

    /**
     * @param isAll    if true, then continue search file; else, just find out one file.
     * @return The list of files according to the fileName under root path
     */
    public static List<File> lookupFile(File rootPath, String fileName, boolean isAll) {
        // Returns an empty list, never null, when nothing matches or rootPath does not exist.
        List<File> fileList = new ArrayList<File>();
        if (rootPath.exists()) {
            // Files directly under rootPath are checked before any subdirectory is searched, so a
            // match at a shallower level wins when isAll is false. Names are compared ignoring
            // case.
            for (File file : rootPath.listFiles()) {
                if (file.isFile()) {
                    if (file.getName().equalsIgnoreCase(fileName)) {
                        fileList.add(file);
                        if (!isAll) {
                            return fileList;
                        }
                    }
                }
            }
            for (File file : rootPath.listFiles()) {
                if (file.isDirectory()) {
                    List<File> resultList = lookupFile(file, fileName, isAll);
                    if (resultList != null && resultList.size() > 0) {
                        fileList.addAll(resultList);
                        if (!isAll) {
                            return fileList;
                        }
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Lookup a file from the root folder recursively. Once find it, then
     * return it.
     *
     * @return The file that needs to be looked up.
     */
    public static File lookupFile(File rootFolder, String fileName) {
        // Returns null when no file under rootFolder matches.
        List<File> result = lookupFile(rootFolder, fileName, false);
        return result == null || result.size() == 0 ? null : result.get(0);
    }

    /**
     * Given the file. read the file as a reader. Check whether the bytes of
     * this file has byte order mark(BOM)
     */
    public static Reader inputStreamToReader(File file, String charSet) throws IOException {
        // The caller owns the returned Reader and must close it to release the file.
        Reader result;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The BOM bytes read here are consumed, so a Reader built on this stream starts at the
            // first character after the mark.
            int byte1 = inputStream.read();
            int byte2 = inputStream.read();
            if (byte1 == 0xff && byte2 == 0xfe) {
                result = new InputStreamReader(inputStream, "UTF-16LE");
            } else if (byte1 == 0xfe && byte2 == 0xff) {
                result = new InputStreamReader(inputStream, "UTF-16BE");
            } else {
                // A third byte is read only to test for the UTF-8 mark EF BB BF; a file shorter
                // than the mark gets -1 here and falls through to the default branch.
                int byte3 = inputStream.read();
                if (byte1 == 0xef && byte2 == 0xbb && byte3 == 0xbf) {
                    result = new InputStreamReader(inputStream, "UTF-8");
                } else {
                    // Without a BOM the stream is reopened so the up to three bytes already read
                    // are not lost; a null charSet means the platform default charset is used.
                    inputStream.close();
                    inputStream = new FileInputStream(file);
                    inputStream = new BufferedInputStream(inputStream);
                    result = charSet == null ? new InputStreamReader(inputStream) : new InputStreamReader(inputStream, charSet);
                }
            }
        } catch (IOException exception) {
            // The stream is closed here only on failure; on success it is handed off inside the
            // Reader.
            if (inputStream != null) {
                inputStream.close();
            }
            throw exception;
        }
        return result;
    }

    /**
     * Copy asset folder to targets
     */
    public static void copyAssetDir(Context context, String asset, String targets) {
        // Copies recursively. IOExceptions are logged rather than thrown, so a failure can leave
        // targets partly filled.
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            File targetsFile = new File(targets);
            if (targetsFile.exists()) {
                // Any existing targets tree is deleted first, so the result mirrors the asset
                // folder exactly; mkdir does not create missing parents.
                Utils.delFileRecursively(targetsFile);
            }
            targetsFile.mkdir();
            files = assetManager.list(asset);
            for (String file : files) {
                String[] copyFile = assetManager.list(asset + File.separator + file);
                // An asset path whose listing is empty is copied as a file. A non-empty listing
                // means a subfolder, which is recreated and copied by recursion.
                if (copyFile.length == 0) {
                    copyAssetFile(context, asset + File.separator + file, targets, file);
                } else {
                    File copyFile1 = new File(targets + File.separator + file);
                    if (copyFile1.exists()) {
                        Utils.delFileRecursively(copyFile1);
                    }
                    copyFile1.mkdir();
                    copyAssetDir(context, asset + File.separator + file, targets + File.separator + file);
                }
            }
        } catch (IOException e) {
            getLogger().warn(e.toString(), e);
        }
    }

    /**
     * Copies the single asset at path file to targets/fileName, overwriting any existing file.
     * Every exception is logged and swallowed, so the caller cannot tell whether the copy
     * happened.
     */
    public static void copyAssetFile(Context context, String file, String targets, String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = assetManager.open(file);
            String newFileName = targets + File.separator + fileName;

            outputStream = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            getLogger().warn(e.toString(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Data compression algorithm.
     */
    public static byte[] compress(byte[] data) {
        byte[] output = null;
        // A Deflater with default settings produces zlib-wrapped data, which decompress reads back
        // with a default Inflater.
        Deflater compresser = new Deflater();

        compresser.reset();
        compresser.setInput(data);
        // finish marks the input complete, so deflate can emit the final block and finished
        // eventually becomes true.
        compresser.finish();
        // The output buffer starts at the input size and grows if the compressed data turns out
        // larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e) {
            output = null;
            getLogger().warn(e.toString(), e);
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                getLogger().warn(e.toString(), e);
            }
        }
        // end frees the native zlib memory; it runs after the catch, so it also runs when
        // compression failed.
        compresser.end();
        return output;
    }

    /**
     * Data decompression algorithm.
     */
    public static byte[] decompress(byte[] data) {
        // Returns null for data that is not valid zlib data or is cut short; errors are logged,
        // not thrown.
        byte[] output = null;
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                // Zero bytes produced while the inflater still wants input means the data ended
                // before its final block; without this check the loop would spin forever.
                if (i == 0 && decompresser.needsInput()) {
                    throw new DataFormatException("Incomplete deflate data");
                }
                o.write(buf, 0, i);
            }
            output = o.toByteArray();
        } catch (Exception e) {
            output = null;
            getLogger().warn(e.toString(), e);
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                getLogger().warn(e.toString(), e);
            }
        }
        // Releases native memory whether or not inflation succeeded.
        decompresser.end();
        return output;
    }

    /**
     * Get the file's extension according to it's MIME type.
     */
    public static String getFileExtByMime(String mime) {
        // A reverse lookup by linear scan, ignoring case. HashMap order is unspecified, so a type
        // shared by several extensions, such as image/jpeg for jpe and jpeg, may map to either.
        // Returns null for an unknown or null mime.
        Set<Map.Entry<String, String>> mimeSet = MIME_TYPES_MAP.entrySet();
        for (Iterator<Map.Entry<String, String>> iterator = mimeSet.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().equalsIgnoreCase(mime)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static InputStream getInputStreamFromUriString(String uri, Context context) throws IOException {
        InputStream inputStream = null;
        if (uri.startsWith("content://")) {
            Uri theUri = Uri.parse(uri);
            inputStream = context.getContentResolver().openInputStream(theUri);
        } else if (uri.startsWith("file://")) {
            int loc = uri.indexOf("?");
            if (loc > -1) {
                uri = uri.substring(0, loc);
            }
            if (uri.startsWith("file:///android_asset/")) {
                Uri theUri = Uri.parse(uri);
                // strip the leading "/android_asset/"
                String relativePath = theUri.getPath().substring(15);
                inputStream = context.getAssets().open(relativePath);
            } else {
                String realpath = uri.substring(7);
                inputStream = new FileInputStream(realpath);
            }
        } else {
            inputStream = new FileInputStream(uri);
        }
        return inputStream;
    }

    /**
     * change the dir's property
     *
     * @return 0 if chmod wrote nothing to its error stream, otherwise -1
     */
    public static int chmodWithDir(String mod, String dirPath) {
        // Empty arguments, or a path that is missing or not a directory, return -1 without
        // starting a process.
        if (TextUtils.isEmpty(mod) || TextUtils.isEmpty(dirPath)) {
            return -1;
        }
        File folder = new File(dirPath);
        if (!folder.exists() || !folder.isDirectory()) {
            return -1;
        }
        Runtime runtime = Runtime.getRuntime();
        InputStream inputStream = null;
        try {
            // The command is passed as an argument array, so dirPath reaches chmod as one argument
            // and is not split on spaces.
            Process proc = runtime.exec(new String[]{"chmod", "-R", mod, dirPath});
            inputStream = proc.getErrorStream();
            // Blocks until chmod writes its first error byte or closes its error stream on exit;
            // one byte is enough to decide the result.
            int res = inputStream.read();
            if (res != -1) {
                return -1;
            }
            return 0;
        } catch (IOException e) {
            getLogger().warn(e.toString(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    getLogger().warn(e.toString(), e);
                }
            }
        }
        return -1;
    }

    /**
     * Resolved once per process. A value saved under "deviceToken" in "application_settings" is
     * reused; otherwise the telephony device ID is used, or a random UUID when that ID is missing
     * or shorter than 8 characters (an ID of "0000" becomes a UUID). The chosen value is saved so
     * later runs return the same token.
     */
    public static String getDeviceToken(Context context) {
        if (deviceToken == null) {
            SharedPreferences sp = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
            deviceToken = sp.getString("deviceToken", ""); //$NON-NLS-1$
            if (deviceToken != null) {
                deviceToken = deviceToken.trim();
            }
            if (TextUtils.isEmpty(deviceToken)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceToken = tm.getDeviceId();
                if (deviceToken != null) {
                    deviceToken = deviceToken.trim();
                }
                if (TextUtils.isEmpty(deviceToken) || deviceToken.length() < 8) {
                    UUID uuid = UUID.randomUUID();
                    deviceToken = uuid.toString();
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("deviceToken", deviceToken);
                // commit writes synchronously, so the token is on disk before it is returned.
                editor.commit();
            }
        }
        return deviceToken;
    }

    /**
     * Resolved the same way as getDeviceToken: a saved "macAddress" value, otherwise the current
     * Wi-Fi connection's address, otherwise a random UUID. The result is saved for later runs.
     * Unlike the token, there is no minimum length check.
     */
    public static String getLocalMacAddress(Context context) {
        if (macAddress == null) {
            SharedPreferences sp = context.getSharedPreferences("application_settings", Context.MODE_PRIVATE);
            macAddress = sp.getString("macAddress", ""); //$NON-NLS-1$
            if (macAddress != null) {
                macAddress = macAddress.trim();
            }
            if (TextUtils.isEmpty(macAddress)) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macAddress = info.getMacAddress();
                }
                if (macAddress != null) {
                    macAddress = macAddress.trim();
                }
                if (TextUtils.isEmpty(macAddress)) {
                    macAddress = UUID.randomUUID().toString();
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("macAddress", macAddress);
                editor.commit();
            }
        }
        return macAddress;
    }

    /**
     * Each call builds a new AndroidHttpClient with USER_AGENT and wraps it, with the context, in
     * an HttpClientProxy. Nothing is cached, so synchronization only serializes creation.
     */
    public synchronized static HttpClientProxy getHttpClient(Context context) {
        HttpClient httpClient = AndroidHttpClient.newInstance(USER_AGENT, context);
        return new HttpClientProxy(httpClient, context);
    }
}
