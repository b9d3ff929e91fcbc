/*
 * Static helpers for the cloud layer: they read the app's version code, choose a storage
 * directory, format dates and do simple file work. genFilePath creates a directory and returns a
 * random file name inside it. writeToFile can then fill that file, and getBytes, isFileExist and
 * getFileSize read it back. Each helper prints the stack trace and reports failure through a null,
 * false, zero or empty return instead of throwing.
 */
package com.zenrimex.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class JCUtils {

    public static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String version = null;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int, so the result is its decimal text (42 becomes "42");
            // versionName is not used.
            version = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing package leaves version null, and callers get an empty string in its place, so
        // they never need a null check.
        if (version == null) {
            version = "";
        }
        return version;
    }

    /**
     * @param context Context
     * @return 外部存储的应用私有文件目录，不可用时返回内部文件目录
     */
    public static String getSdkInfoDir(Context context) {
        File dir = context.getExternalFilesDir(null);

        return dir != null ? dir.getAbsolutePath()
                               : context.getFilesDir().getAbsolutePath();
    }

    public static String formatDate(Date date, String pattern, Locale locale) {
        SimpleDateFormat format = null;
        // Without a locale, the pattern is formatted with the device's default locale.
        if (locale == null) {
            format = new SimpleDateFormat(pattern);
        } else {
            format = new SimpleDateFormat(pattern, locale);
        }
        return format.format(date);
    }

    public static boolean isFileExist(String path) {
        // Null and empty paths count as absent without any file system access.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }

    public static long getFileSize(String path) {
        long fileSize = 0;
        // A missing file or an empty path yields 0, the same result as an existing empty file.
        if (isFileExist(path)) {
            fileSize = new File(path).length();
        }
        return fileSize;
    }

    public static byte[] getBytes(String path) {
        FileInputStream fileInputStream = null;
        try {
            File file = new File(path);
            fileInputStream = new FileInputStream(file);
            // The file is read in 1000-byte chunks, and only the n bytes each read filled are
            // appended, since the last chunk is usually partial.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fileInputStream.read(b)) != -1) {
                out.write(b, 0, n);
            }
            fileInputStream.close();
            out.close();
            return out.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached only when the file is missing or a read fails, so callers must handle a
        // null array.
        return null;
    }

    public static String genFilePath(String dir, String type) {
        File dirFile = new File(dir);
        // An existing directory counts as success; otherwise mkdirs also creates missing parents,
        // and if that fails the method returns null.
        boolean isCreateSuc = dirFile.isDirectory() || dirFile.mkdirs();
        if (!isCreateSuc) {
            return null;
        }
        // The parts are joined with '/' and a fresh random UUID as the base name, so dir "/data/x"
        // and type "jpg" give "/data/x/<uuid>.jpg"; a dir ending in '/' yields "//" in the path.
        return String.format(Locale.getDefault(), "%s/%s.%s", dir,
                             UUID.randomUUID().toString(), type);
    }

    /**
     * Overwrites any existing file; true only if the write and its flush returned without
     * exception.
     */
    public static boolean writeToFile(byte[] data, String path) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(path);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // A null data array throws here and is caught below, so the method returns false.
            bos.write(data);
            bos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The buffered stream is closed first, which also closes fos, so the second close
            // below finds it already closed.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
