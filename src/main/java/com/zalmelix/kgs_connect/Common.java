/*
 * Gives the screens their shared helpers, which report failure as "", false or 0 instead of
 * throwing. Text caches are plain UTF-8 files in getFilesDir, read back through readBytes.
 * addToDownloads queues a file with the DownloadManager and returns its id; on the completion
 * broadcast, downloadCompleted queries that id and can hand the file to openApp, which shares it
 * through the FileProvider. Camera pictures are turned upright and shrunk by rewriting them with
 * saveJpeg, and getFileData turns a file into Base64 text for upload.
 */
package com.zalmelix.kgs_connect;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Helpers shared by the screens: cache files in the app's own folder, downloads into the public
 * Downloads folder, opening files in other apps and preparing pictures for upload.
 */
public class Common
{
    /**
     * The folder name, under the storage root or a public folder, that holds the app's files.
     */
    public static String getAppDir(Context context)
    {
        return App.APP_FOLDER;
    }

    public static boolean isOffline(Context context)
    {
        ConnectivityManager cmNetwork = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo niActive = cmNetwork.getActiveNetworkInfo();
        // A missing active network and one that is not yet connected both count as offline.
        return niActive == null || !niActive.isConnected();
    }

    public static String readFile(Context context, String sName)
    {
        File fCache = new File(context.getFilesDir(), sName);
        // A missing file and a failed read both give "", so callers can't tell them apart from an
        // empty cache.
        if (!fCache.exists()) return "";
        try
        {
            return new String(readBytes(fCache), "UTF-8");
        } catch (Exception e)
        {
            return "";
        }
    }

    public static boolean writeFile(Context context, String sName, String sContent)
    {
        try
        {
            // Opening the stream replaces any earlier content of the file as a whole.
            FileOutputStream fosCache = new FileOutputStream(new File(context.getFilesDir(), sName));
            fosCache.write(sContent.getBytes("UTF-8"));
            fosCache.close();
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * The time a cache file was last written, in ms; 0 when there is none. A fragment may ask
     * before it is attached, with no context yet.
     */
    public static long getModifiedTime(Context context, String sName)
    {
        if (context == null) return 0;
        // File.lastModified also gives 0 for a file that doesn't exist, so a cache never written
        // reads as infinitely old.
        return new File(context.getFilesDir(), sName).lastModified();
    }

    public static File getDownloadsDir()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getUrlFileName(String sUrl)
    {
        // Keeps what follows the last "/", so "files/report.pdf" gives "report.pdf"; with no "/"
        // lastIndexOf is -1 and the whole string is kept, and any query string stays in the name.
        return sUrl.substring(sUrl.lastIndexOf("/") + 1);
    }

    public static void openApp(Context context, String sPath)
    {
        File fOpen = new File(sPath);
        String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fOpen.getName()).toLowerCase());
        Intent iView = new Intent(Intent.ACTION_VIEW);
        // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
        // shares, and its authority has to match the provider declared for this app.
        iView.setDataAndType(FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", fOpen), sMime == null ? "*/*" : sMime);
        // The read grant lets the other app open the content URI; NEW_TASK lets a non-activity
        // context start it.
        iView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(iView);
        } catch (ActivityNotFoundException e)
        {
            // No installed app handles the type, so the user is told instead of the app crashing.
            Toast.makeText(context, "No App found to open this File", Toast.LENGTH_LONG).show();
        }
    }

    public static long addToDownloads(Context context, String sUrl)
    {
        return addToDownloads(context, sUrl, getUrlFileName(sUrl));
    }

    /**
     * The same name serves as the notification title and as the file name in the public Downloads
     * folder.
     */
    public static long addToDownloads(Context context, String sUrl, String sFileName)
    {
        DownloadManager.Request drFile = new DownloadManager.Request(Uri.parse(sUrl));
        drFile.setTitle(sFileName);
        drFile.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        drFile.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);
        Toast.makeText(context, "Downloading " + sFileName + " ...", Toast.LENGTH_LONG).show();
        // The returned id is what the completion broadcast carries and what downloadCompleted
        // looks up.
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(drFile);
    }

    public static void downloadCompleted(Activity activity, Context context, long lDownloadId)
    {
        // Only tells the user; the file is not opened.
        downloadCompleted(activity, context, lDownloadId, false);
    }

    /**
     * Tells that a download has finished and, with bOpen, opens the downloaded file.
     */
    public static void downloadCompleted(Activity activity, Context context, long lDownloadId, boolean bOpen)
    {
        Cursor cDownload = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(lDownloadId));
        // A null cursor means nothing to report, and nothing is shown.
        if (cDownload == null) return;
        // A failed, still-running or unknown download shows nothing at all; only a successful one
        // is announced.
        if (cDownload.moveToFirst() && cDownload.getInt(cDownload.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
        {
            Toast.makeText(activity, "Download completed", Toast.LENGTH_LONG).show();
            String sLocalUri = cDownload.getString(cDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (bOpen && sLocalUri != null)
            {
                // Only the path part of the local URI is passed on, and openApp builds a File from
                // it.
                openApp(activity, Uri.parse(sLocalUri).getPath());
            }
        }
        // The cursor is closed whether or not the download succeeded.
        cDownload.close();
    }

    /**
     * From Android 10 on, downloads need no storage permission; before that it is asked for.
     */
    public static boolean checkWritePermission(Context context, Activity activity)
    {
        // Short-circuiting means the permission is only checked below Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        // The caller gets false at once, and the user's answer arrives later in the activity's
        // permission callback with the code App.STORAGE_PERMISSIONS.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.STORAGE_PERMISSIONS);
        return false;
    }

    public static String md5(String sText)
    {
        try
        {
            byte[] bDigest = MessageDigest.getInstance("MD5").digest(sText.getBytes("UTF-8"));
            // The positive BigInteger loses leading zero bytes, and %032x pads them back, so a
            // digest starting with 0x0a still gives 32 hex digits starting "0a".
            return String.format("%032x", new BigInteger(1, bDigest));
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * A file's bytes as Base64 text, for a form field.
     */
    public static String getFileData(String sPath)
    {
        try
        {
            // NO_WRAP leaves out line breaks, so the whole file stays one field value.
            return Base64.encodeToString(readBytes(new File(sPath)), Base64.NO_WRAP);
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Writes a JPEG copy of the picture whose longer side is at most iMaxSize; false when the
     * picture is already that small or can't be read.
     */
    public static boolean resizeImage(File fSource, File fTarget, int iMaxSize)
    {
        Bitmap bmSource = BitmapFactory.decodeFile(fSource.getAbsolutePath());
        // A file that can't be decoded gives a null bitmap; both that and a picture already small
        // enough leave fTarget unwritten.
        if (bmSource == null || Math.max(bmSource.getWidth(), bmSource.getHeight()) <= iMaxSize) return false;
        // For example, a 4000x3000 picture with iMaxSize 1024 gives fScale 0.256 and a 1024x768
        // copy; the aspect ratio is kept.
        float fScale = (float) iMaxSize / Math.max(bmSource.getWidth(), bmSource.getHeight());
        Bitmap bmTarget = Bitmap.createScaledBitmap(bmSource, Math.round(bmSource.getWidth() * fScale), Math.round(bmSource.getHeight() * fScale), true);
        return saveJpeg(bmTarget, fTarget);
    }

    /**
     * Turns a camera picture upright, as its EXIF orientation says, and saves it in place.
     */
    public static boolean resetPictureAngle(File fPicture)
    {
        try
        {
            int iOrientation = new ExifInterface(fPicture.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled; a missing tag reads as normal, and
            // flipped or transposed orientations map to 0 and are left alone.
            int iDegrees = iOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : iOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : iOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            Bitmap bmPicture = BitmapFactory.decodeFile(fPicture.getAbsolutePath());
            // Returns false both when no turn is needed and when the picture can't be decoded.
            if (iDegrees == 0 || bmPicture == null) return false;
            Matrix mRotate = new Matrix();
            mRotate.postRotate(iDegrees);
            // The new JPEG from Bitmap.compress carries no orientation tag, so viewers will not
            // rotate it a second time.
            return saveJpeg(Bitmap.createBitmap(bmPicture, 0, 0, bmPicture.getWidth(), bmPicture.getHeight(), mRotate, true), fPicture);
        } catch (Exception e)
        {
            return false;
        }
    }

    private static boolean saveJpeg(Bitmap bmPicture, File fTarget)
    {
        try
        {
            FileOutputStream fosTarget = new FileOutputStream(fTarget);
            // Quality 85 of 100; the result is false when the compression fails.
            boolean bSaved = bmPicture.compress(Bitmap.CompressFormat.JPEG, 85, fosTarget);
            fosTarget.close();
            return bSaved;
        } catch (Exception e)
        {
            return false;
        }
    }

    private static byte[] readBytes(File fSource) throws Exception
    {
        FileInputStream fisSource = new FileInputStream(fSource);
        // The buffer is sized from the file's length, so an empty file gives an empty array.
        byte[] bData = new byte[(int) fSource.length()];
        int iOffset = 0, iRead;
        // read may return fewer bytes than asked, so the loop keeps reading until the buffer is
        // full or the stream ends.
        while (iOffset < bData.length && (iRead = fisSource.read(bData, iOffset, bData.length - iOffset)) > 0)
        {
            iOffset += iRead;
        }
        fisSource.close();
        return bData;
    }
}
