// Stand-in for the native communication engine: file transfer to a store folder under the info dir.
package com.justalk.cloud.lemon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Uploads copy the file into <info dir>/store and answer the uri "store:<name>"; downloads copy a
 * stored file to the path. Each transfer runs later on the main looper, so Mtc_FsCancel can stop
 * it before its result.
 */
public class MtcFs2 implements MtcConstants, MtcImConstants {
    static final String STORE_DIR = "store";
    static final String URI_PREFIX = "store:";

    /** Transfers not finished yet, by session id. */
    static final Set<Integer> sSessions = new HashSet<>();
    private static int sLastId;

    private static int start(final int cookie, final File from, final String to, final boolean upload) {
        File store = MtcCli.infoDir() == null ? null : new File(MtcCli.infoDir(), STORE_DIR);
        if (store == null) {
            return ZINVALIDID;
        }
        final int sessId = ++sLastId;
        sSessions.add(sessId);
        MtcCli.post(() -> {
            if (!sSessions.contains(sessId)) {
                return;
            }
            if (from == null || !from.isFile() || (!upload && to == null)) {
                fail(sessId, cookie, upload);
                return;
            }
            File target = upload ? new File(store, sessId + "-" + from.getName()) : new File(to);
            try {
                store.mkdirs();
                Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                fail(sessId, cookie, upload);
                return;
            }
            MtcCli.deliver(MtcFs2ProgressNotification, cookie, MtcCli.json(MtcFs2ProgressKey, 100).toString());
            MtcCli.post(() -> {
                if (!sSessions.remove(sessId)) {
                    target.delete();
                } else if (upload) {
                    MtcCli.deliver(MtcFs2UploadOkNotification, cookie, MtcCli.json(MtcFs2UriKey,
                            URI_PREFIX + target.getName(), MtcFs2FileSizeKey, target.length()).toString());
                } else {
                    MtcCli.deliver(MtcFs2DownloadOkNotification, cookie, "{}");
                }
            });
        });
        return sessId;
    }

    private static void fail(int sessId, int cookie, boolean upload) {
        sSessions.remove(sessId);
        MtcCli.deliver(upload ? MtcFs2UploadDidFailNotification : MtcFs2DownloadDidFailNotification, cookie, "{}");
    }

    public static int Mtc_Fs2Upload(int cookie, String uid, String path, int expireSeconds) {
        return start(cookie, path == null ? null : new File(path), null, true);
    }

    public static int Mtc_Fs2Download(int cookie, String uri, String path, int unused) {
        File stored = uri != null && uri.startsWith(URI_PREFIX) && MtcCli.infoDir() != null
                ? new File(new File(MtcCli.infoDir(), STORE_DIR), new File(uri.substring(URI_PREFIX.length())).getName())
                : null;
        return start(cookie, stored, path, false);
    }
}
