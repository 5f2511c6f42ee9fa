package com.velsavan.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.velsavan.core.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    private static final String TAG = "zencore";

    /**
     * Whether the asset exists. A null path gives false.
     */
    public static boolean isFileExist(String assetPath, Resources res) {
        if (assetPath == null) {
            return false;
        }
        try (InputStream in = res.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads an asset as UTF-8 text. Throws for a null path or a missing asset.
     */
    public static String loadJsonFile(String assetPath, Context ctx) throws IOException {
        if (assetPath == null) {
            throw new IOException("no asset path");
        }
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a serialized object from the app's private file. objectName only labels the logs.
     */
    public static <T> T readObjectFromFile(Context ctx, String fileName, String objectName, Class<T> type) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput(fileName))) {
            T object = type.cast(in.readObject());
            LogTool.d(TAG, "read %s from %s", objectName, fileName);
            return object;
        }
    }

    /**
     * Serializes the object to the app's private file. Failures are logged, never thrown.
     */
    public static void writeObjectToFile(Object obj, Context ctx, String fileName, String objectName) {
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
        } catch (Exception e) {
            LogTool.e(TAG, "failed to write %s to %s: %s", objectName, fileName, e.getMessage());
        }
    }
}
