package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.mivaria.operate.component.MediatorFragment;
import com.mivaria.operate.support.AlLog;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick up to "MediaChooser.KEY_MAX_NUM_CHOSEN" pictures with the system's picker
 * (another program), copies them into the app's cache so that pages can upload them by path, and
 * hands the paths as a JSON array text to {@link #onChosenListener}. Nothing is handed on when the
 * user cancels. Shown in a translucent OperateActivity, which it closes.
 */
public class MediaChooser extends MediatorFragment {

    public static final String KEY_MAX_NUM_CHOSEN = "MediaChooser.KEY_MAX_NUM_CHOSEN";
    private static final int REQUEST_CODE = 0x3c1;

    public interface OnChosenListener {
        void onChosen(String chosen);
    }

    /** Told the chosen paths of the next choice; cleared once told. */
    public static OnChosenListener onChosenListener;

    private int maxNum() {
        return getArguments() == null ? 1 : Math.max(1, getArguments().getInt(KEY_MAX_NUM_CHOSEN, 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxNum() > 1);
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            AlLog.e(e, "[MediaChooser] no picture picker");
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        List<String> paths = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null && getActivity() != null) {
            for (Uri uri : chosenUris(data)) {
                String path = copyToCache(uri, paths.size());
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        OnChosenListener listener = onChosenListener;
        if (!paths.isEmpty() && listener != null) {
            onChosenListener = null;
            listener.onChosen(new JSONArray(paths).toString());
        }
        finish();
    }

    private List<Uri> chosenUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() < maxNum(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** The picture's copy in the cache ("media/chosen_N.ext"), or null when it can't be read. */
    private String copyToCache(Uri uri, int index) {
        Activity activity = getActivity();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
        File dir = new File(activity.getCacheDir(), "media");
        File file = new File(dir, "chosen_" + System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
        dir.mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            AlLog.e(e, "[MediaChooser] can't read %s", uri);
            return null;
        }
    }
}
