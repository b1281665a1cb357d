package com.mivaria.operate.dll;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.persist.SdkFileIO;

/**
 * Where impl apks live on the device: one workspace folder per impl under the app's files.
 */
public class DLLLoader {

    public static String getRootPath() {
        return SdkFileIO.join(AlContext.appContext().getFilesDir().getAbsolutePath(), "dll");
    }
}
