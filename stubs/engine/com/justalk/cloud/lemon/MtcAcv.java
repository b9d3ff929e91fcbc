// Stand-in for the native communication engine: log archives, written as zip files to <info dir>/upload.
package com.justalk.cloud.lemon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MtcAcv implements MtcConstants {
    static final String UPLOAD_DIR = "upload";

    /** Writes the archive named ArchiveName holding every file under the listed Paths. */
    public static int Mtc_AcvCommitJ(long cookie, String json) {
        File infoDir = MtcCli.infoDir();
        if (infoDir == null) {
            return ZFAILED;
        }
        File archive;
        JSONArray paths;
        try {
            JSONObject obj = new JSONObject(json);
            archive = new File(new File(infoDir, UPLOAD_DIR), new File(obj.getString("ArchiveName")).getName());
            paths = obj.getJSONArray("Paths");
            for (int i = 0; i < paths.length(); i++) {
                if (!new File(paths.getString(i)).exists()) {
                    return ZFAILED;
                }
            }
        } catch (JSONException e) {
            return ZFAILED;
        }
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < paths.length(); i++) {
                File path = new File(paths.getString(i));
                add(zip, path, path.getName());
            }
        } catch (IOException | JSONException e) {
            archive.delete();
            return ZFAILED;
        }
        return ZOK;
    }

    private static void add(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children == null ? new File[0] : children) {
                add(zip, child, name + "/" + child.getName());
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }
}
