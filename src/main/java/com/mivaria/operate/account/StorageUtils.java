/*
 * Reads, writes and deletes small UTF-8 text files in shared storage so they can be found again by
 * file name. On API 23 through 28 the files live in the public Music directory and need the
 * external-storage permission. On other versions they go through the MediaStore audio table,
 * located by display name via findMediaUri. Both writers call clearStorageFiles(false) first, so
 * the game-prefixed file is removed before any write, and readStorageFile reports its outcome
 * through an AlListener rather than a return value.
 */
package com.mivaria.operate.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StorageUtils {
    public static String systemCodeFileName = "system_thee_code.mp3";
    /**
     * Built once, when the class is first loaded, by prefixing the game id to systemCodeFileName,
     * so TheeOperate options must already be set by then; a game id "g1" gives
     * "g1system_thee_code.mp3".
     */
    public static String gameSystemCodeFileName = TheeOperate.getOptions().getGameId() + systemCodeFileName;
    public static String verifyPassFileName = "verify_pass.mp3";
    /** The login info that the user centre's token refresh fetched, serialised. */
    public static final String KEY_LOGIN_INFO = "login_info";

    /** Keeps value under key in the SDK's preferences. */
    public static void save(String key, String value) {
        SdkPreference.set(key, value);
    }

    /**
     * 读取共享存储中的文件：
     * API 23-28 读取音乐目录，其余版本通过 MediaStore 读取
     */
    public static void readStorageFile(String fileName, AlListener<Void> resultCallback) {
        // The report attribute names the audio permission from API 29 on and the sdcard permission
        // below it, including below API 23 where the MediaStore path is used.
        EventId.EventAttribute.storagePermission = Res.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Res.string("thee_ope_report_storage_permission_audio") : Res.string("thee_ope_report_storage_permission_sdcard"));
        // Only API 23-28 reads the Music directory; the permission must be both requested in the
        // manifest and accepted by AlChecker, otherwise AlResult.BAD is sent and nothing is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (hasPermission("android.permission.READ_EXTERNAL_STORAGE") && AlChecker.isPermissionGranted("android.permission.READ_EXTERNAL_STORAGE")) {
                String content = readMusicFile(fileName);
                // Null or empty content yields code 3 with false, any other text yields code 0
                // with true, and the text itself is the payload.
                resultCallback.onFinished(new AlResult<>(TextUtils.isEmpty(content) ? 3 : 0, !TextUtils.isEmpty(content), content));
            } else {
                resultCallback.onFinished(AlResult.BAD);
            }
        } else {
            String content = readMediaFile(fileName);
            resultCallback.onFinished(new AlResult<>(TextUtils.isEmpty(content) ? 3 : 0, !TextUtils.isEmpty(content), content));
        }
    }


    public static void writeFileIfEnabled(String fileName, String content) {
        AlLog.d(content);
        // Returns silently unless the storageCodeEnabled setting is on and the provider allows
        // storage; past this gate it behaves as writeFile.
        if (!OperateProvider.getInstance().getConfig().settings.storageCodeEnabled || !OperateProvider.getInstance().canUseStorage()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && AlChecker.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                writeMusicFile(fileName, content);
            }
        } else {
            writeMediaFile(fileName, content);
        }
    }

    /**
     * Tells only whether the app's manifest requests the permission, not whether it is granted; a
     * missing package info is printed and treated as false.
     */
    public static boolean hasPermission(String permission) {
        try {
            Context mContext = AlContext.appContext();
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permissionName : packageInfo.requestedPermissions) {
                    if (permissionName.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readMediaFile(String fileName) {
        InputStream inputStream = null;
        try {
            // A missing MediaStore entry and a null stream both end in null.
            Uri uri = findMediaUri(AlContext.appContext(), fileName);
            if (uri != null) {
                inputStream = AlContext.appContext().getContentResolver().openInputStream(uri);
            }
            if (inputStream == null) {
                return null;
            }
            int size = inputStream.available();
            // Content above 4096 bytes is rejected; a 5000-byte file logs its size and returns
            // null. Any exception is logged and also yields null, and the stream is closed in
            // finally either way.
            if (size > 4 * 1024) {
                AlLog.e(fileName + " read file error, size = " + size);
                return null;
            }
            byte[] data = new byte[size];
            inputStream.read(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
        return null;
    }

    public static String readMusicFile(String fileName) {
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(musicDir, fileName);
        return SdkFileIO.read(file);
    }

    public static void deleteMusicFile(String fileName) {
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(musicDir, fileName);
        SdkFileIO.rm(file);
    }

    public static boolean writeMediaFile(String fileName, String content) {
        // Deletes the game-prefixed file before the lookup, so when fileName is that same name
        // findMediaUri finds nothing and a fresh row is inserted.
        clearStorageFiles(false);
        boolean result = false;
        OutputStream outputStream = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from API 29 and places the entry under Alarms; earlier
                // the provider picks the location. Lookups ignore the path and match on display
                // name alone.
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
            }
            Context context = AlContext.appContext();
            Uri uri = findMediaUri(context, fileName);
            if (uri == null) {
                uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // Mode "w" writes over the bytes of a reused entry; result becomes true only once
                // the write finishes without an exception.
                outputStream = context.getContentResolver().openOutputStream(uri, "w");
                if (outputStream != null) {
                    outputStream.write(content.getBytes(StandardCharsets.UTF_8));
                    result = true;
                }
            }
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AlLog.e(e);
                }
            }
        }
        return result;
    }

    public static void clearStorageFiles(boolean tip) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Passing true also removes the shared systemCodeFileName; the game-prefixed file is
            // removed in every case.
            if (tip) {
                deleteMusicFile(systemCodeFileName);
            }
            deleteMusicFile(gameSystemCodeFileName);
        } else {
            if (tip) {
                deleteMediaFile(systemCodeFileName);
            }
            deleteMediaFile(gameSystemCodeFileName);
        }
    }

    /**
     * Same version split as writeFileIfEnabled but without the config gate; on API 23-28 without
     * the write permission nothing is written and nothing is reported.
     */
    public static void writeFile(String fileName, String content) {
        AlLog.d(content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && AlChecker.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
                writeMusicFile(fileName, content);
            }
        } else {
            writeMediaFile(fileName, content);
        }
    }

    public static Uri findMediaUri(Context context, String displayName) {
        Uri uriAuth = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DISPLAY_NAME + " = ?", new String[]{displayName}, null);

            if (cursor != null) {
                // Only the first row with a matching display name is used, and duplicates are
                // ignored. Its _ID is appended to the audio content URI, so id 42 gives
                // EXTERNAL_CONTENT_URI/42; no match or a query exception leaves the result null.
                if (cursor.moveToNext()) {
                    int idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    String pathAuth = cursor.getString(pathCol);
                    AlLog.e("authCodepath:" + pathAuth);
                    long id = cursor.getLong(idCol);
                    uriAuth = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                }
            }
        } catch (Exception e) {
            AlLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriAuth;
    }


    public static void writeMusicFile(String fileName, String content) {
        // Clears first, as the MediaStore writer does, then SdkFileIO.write puts the content under
        // the public Music directory.
        clearStorageFiles(false);
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(musicDir, fileName);
        SdkFileIO.write(file, content);
    }

    public static void deleteMediaFile(String fileName) {
        Context context = AlContext.appContext();
        Uri uri = findMediaUri(context, fileName);
        if (uri != null) {
            try {
                // delete returns the number of rows removed, and any count above zero is logged as
                // success; when no entry matched, only "uri == null" is logged.
                int success = context.getContentResolver().delete(uri, null, null);
                AlLog.e(success > 0 ? "success > 0" : "failed");
            } catch (Exception e) {
                AlLog.e(e.toString());
            }
        } else {
            AlLog.e("uri == null");
        }
    }
}
