package com.selrivex.chargejuice.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A bitmap cache on disk, in a folder of the app's cache directory, over DiskLruCache. Any
 * string (a URL, a file name) can be a key: it is stored under the MD5 hex of its text, since
 * DiskLruCache allows only short [a-z0-9_-] keys. Bitmaps are written in the given format and
 * quality. If the cache cannot be opened, nothing is stored and nothing is found.
 */
public class DiskLruImageCache {

    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private DiskLruCache diskCache;
    private Bitmap.CompressFormat compressFormat;
    private int compressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
        try {
            File directory = new File(context.getCacheDir(), uniqueName);
            diskCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, Bitmap bitmap) {
        if (diskCache == null || bitmap == null) return;
        DiskLruCache.Editor editor = null;
        try {
            editor = diskCache.edit(hashKey(key));
            // Null while another edit of the same key is open.
            if (editor == null) return;
            OutputStream out = editor.newOutputStream(0);
            boolean written;
            try {
                written = bitmap.compress(compressFormat, compressQuality, out);
            } finally {
                out.close();
            }
            if (written) {
                editor.commit();
                diskCache.flush();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (editor != null) editor.abort();
            } catch (IOException ignored) {
            }
        }
    }

    public Bitmap getBitmap(String key) {
        if (diskCache == null) return null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(hashKey(key));
            if (snapshot == null) return null;
            InputStream in = snapshot.getInputStream(0);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (snapshot != null) snapshot.close();
        }
    }

    public boolean containsKey(String key) {
        if (diskCache == null) return false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(hashKey(key));
            return snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (snapshot != null) snapshot.close();
        }
    }

    // The MD5 of the key's UTF-8 text as 32 lower-case hex digits.
    private static String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
