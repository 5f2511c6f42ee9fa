/*
 * Copies app-generated images and videos into the device's shared Pictures or Movies folder and
 * handles the storage permission this needs, reporting every outcome to native code through
 * WTCJNIBridge. The permission that counts depends on the platform level: WRITE_EXTERNAL_STORAGE
 * below Android 13 and READ_MEDIA_IMAGES from Android 13 on. hasPermission, requestPermission and
 * onRequestPermissionsResult all use that same split. onRequestPermissionsResult tells the two
 * request codes apart to find the permission whose grant result it reports. saveMedia checks
 * permission, copies the file, queues a media scan and deletes the source only after a successful
 * copy.
 */
package com.prilevio.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prilevio.jni.WTCJNIBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeGallery {
    /**
     * Each permission request has its own code so onRequestPermissionsResult knows which
     * permission name to look for in the result arrays.
     */
    private static final int REQUEST_READ_MEDIA_IMAGES_PERMISSION = 32542;
    private static final String TAG = "NativeGallery";

    private static final int REQUEST_CODE_FOR_WRITE_CHECK = 32541;
    /**
     * Returns false on any exception, including a missing source or an unwritable destination,
     * which may leave a partial dst behind. An existing dst is truncated and overwritten.
     * Try-with-resources closes both streams on every path.
     */
    private static boolean copyFile(File src, File dst) {
        try (InputStream inStream = new FileInputStream(src);
             OutputStream outStream = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the loop copies in chunks of up to 1024 bytes
            // until the source is exhausted.
            while ( (len = inStream.read(buffer)) > 0 ) {
                outStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
            return false;
        }
        return true;
    }

    /**
     * Resolves a subfolder of the public DCIM directory and creates it and any missing parents if
     * it is not already a directory. The File is returned whether or not creation succeeded.
     */
    private static File initFolder(String folderName) {
        File picGallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File folder = new File(picGallery, folderName);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity. If permission is already
     * held, native code is told 1 at once and no dialog is shown. Otherwise the result arrives
     * later through onRequestPermissionsResult.
     */
    public static void requestPermission(Context context)
    {
      if (!hasPermission(context)) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_READ_MEDIA_IMAGES_PERMISSION);
        }
        else {
          ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_FOR_WRITE_CHECK);
        }
      }
      else
      {
        WTCJNIBridge.onGalleryPermissionRequested(1);
      }
    }

    /**
     * Mirrors the platform split in requestPermission, so a true result here means the same
     * permission that would otherwise be requested has been granted.
     */
    public static boolean hasPermission(Context context) {
        int perm;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          perm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
          perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission it reports failure at once and touches no files. Images go to the public
     * Pictures directory and videos to Movies, each keeping the source's file name.
     */
    public static void saveMedia(Context context, String filePath, boolean isImage) {
        if(!hasPermission(context))
        {
            WTCJNIBridge.onMediaSaved(isImage, false);
            return;
        }
        File destFolder;
        if(isImage) {
            destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        // Keeps the text after the last slash: "/data/cache/shot.png" gives "shot.png". A path
        // with no slash gives lastIndexOf -1, so substring(0) keeps the whole string.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        File src = new File(filePath);
        File dst = new File(destFolder, fileName);
        boolean result = copyFile(src, dst);
        if(result) {
            // Asks the media scanner to index the new file so gallery apps list it. The completion
            // listener ignores the result, so success is reported without waiting for the scan.
            MediaScannerConnection.scanFile(context, new String[] { dst.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
            // The source is removed only once the copy succeeded. A failed copy leaves the
            // original in place.
            src.delete();
            WTCJNIBridge.onMediaSaved(isImage, true);
        } else {
            WTCJNIBridge.onMediaSaved(isImage, false);
        }
    }

    /**
     * Reports the grant result for the matching permission name only. If the arrays do not contain
     * it, for example when they are empty, no callback reaches native code. Codes other than the
     * two defined here are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == REQUEST_CODE_FOR_WRITE_CHECK)
      {
        for (int i =0; i < permissions.length; ++i) {
          if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
          {
            WTCJNIBridge.onGalleryRequested(grantResults[i] == PackageManager.PERMISSION_GRANTED);
          }
        }
      }
      else if (requestCode == REQUEST_READ_MEDIA_IMAGES_PERMISSION)
      {
        for (int i =0; i < permissions.length; ++i) {
          if (Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i]))
          {
            WTCJNIBridge.onGalleryRequested(grantResults[i] == PackageManager.PERMISSION_GRANTED);
          }
        }
      }
    }
}
