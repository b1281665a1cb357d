/*
 * Picks a way to change a game's running speed, then applies speed values through it.
 * initSpeedEngine must run first. It rejects x86 devices, then chooses a path from the hook type,
 * the config, the classes present and the native libraries packed with the app, and asks DLLJni to
 * hook the chosen library. The outcome sits in two static flags shared by every call. speedChange
 * reads those flags, plus class checks, to send each value to WebEnginePreHook, LayaSpeedUp,
 * CocosSpeedUp or DLLJni.
 */
package com.mivaria.operate.impl.speedup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mivaria.operate.dll.CocosJs.CocosSpeedUp;
import com.mivaria.operate.dll.DLLJni;
import com.mivaria.operate.dll.LayaAir.LayaSpeedUp;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SpeedupNative {
    /**
     * Last hook outcome from initSpeedEngine; it keeps that value until another initSpeedEngine
     * path sets it.
     */
    private static boolean isHook;
    /**
     * Set only by the web paths; nothing here clears it, so once true every speedChange goes to
     * WebEnginePreHook.
     */
    private static boolean isWebSpeed;

    /**
     * Scans the app's native library folder and returns the first .so name that DLLJni.getCocosLib
     * accepts, or an empty string when none matches or the folder can't be listed. listFiles has
     * no defined order, so with several matches the winner is not fixed.
     */
    private static String checkIsCocosSo(Context context) {
        String libPath = context.getApplicationInfo().nativeLibraryDir;
        File[] listFiles = new File(libPath).listFiles();
        if (listFiles != null) {
            for (File soFile : listFiles) {
                if (soFile.getName().endsWith(".so")) {
                    boolean isLib = DLLJni.getCocosLib(soFile.getAbsolutePath());
                    if (isLib) {
                        return soFile.getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive name match against the native library folder; any exception is printed
     * and reported as false.
     */
    public static boolean checkLibraryExists(Context context, String libraryName) {
        try {
            String libPath = context.getApplicationInfo().nativeLibraryDir;
            File[] listFiles = new File(libPath).listFiles();
            if (listFiles != null) {
                for (File soFile : listFiles) {
                    if (soFile.getName().equals(libraryName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hooks liblayaair.so with type 0 and no option data, skipping every check initSpeedEngine
     * makes.
     */
    public static void debugEngineStart() {
        DLLJni.initLib();
        DLLJni.startHook("liblayaair.so", 0, 0);
    }

    /**
     * Reads primaryCpuAbi by reflection. If the package or field can't be read, it falls back to
     * the device's first supported ABI, and returns null only when that list is empty.
     */
    public static String getPreferredABI(Context context) {
        try {
            // 获取应用程序的信息
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);

            // 通过反射获取primaryCpuAbi字段
            Field primaryCpuAbiField = ApplicationInfo.class.getField("primaryCpuAbi");
            return (String) primaryCpuAbiField.get(ai);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // 如果无法获取primaryCpuAbi，返回设备系统支持的首选ABI
        String[] supportedABIs = Build.SUPPORTED_ABIS;
        if (supportedABIs.length > 0) {
            return supportedABIs[0];
        }

        // 默认返回null
        return null;
    }

    /**
     * Tries paths in a fixed order, and the first that applies decides the result: hooktype 4 with
     * a configured hookLib, then an active CocosSpeedUp, then hooktype 6, then a chain of class
     * and library checks. optiondata and optiondata2 are used only for libil2cpp.so.
     */
    public static boolean initSpeedEngine(Context context, int hooktype, long optiondata, long optiondata2) {
        // 设置配置为加速引擎
        WebEngineConf.getInstance().setIsWebSpeedUp(true);
        String preferredABI = getPreferredABI(context);
        // Any ABI containing x86, such as x86_64, returns false here before any native library is
        // initialised.
        if (preferredABI.contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context) + "不支持加速");
            return false;
        } else {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context));
        }

        String libName = GameTool.getInstance().getParams().getConfig().speedUp.hookLib;
        // Type 4 hooks the configured library and returns at once, so none of the detection below
        // runs. A type 4 call with no hookLib falls through to the normal checks.
        if (libName != null && hooktype == 4) {
            DLLJni.initLib();
            AlLog.v("[GT]进入系统加速,当前加速so库为：%s", libName);
            isHook = DLLJni.startHook(libName, 4, 0);
            return isHook;
        }


        AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context));
        // Returns true without hooking anything, so isHook keeps whatever value it already had.
        if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp") && CocosSpeedUp.isCocosSpeedUp()) {
            return true;
        }

        // When the android.app.lib_name entry is set, the library file is lib plus that name plus
        // .so, so game gives libgame.so.
        String lName = DLLMetaData.getMetaString(context, "android.app.lib_name");
        String symfun = GameTool.getInstance().getParams().getConfig().speedUp.hookSymbols;
        if (hooktype == 6) {
            Log.e("OPERATE", "[GT] Enter hooktype :6  function is:" + symfun);
            DLLJni.initLib();
            String libNames;
            if (lName == null) {
                libNames = checkIsCocosSo(context);
                AlLog.v("[GT] Custom Cocos Speed Up:" + libNames);
            } else {
                libNames = "lib" + lName + ".so";
                AlLog.v("[GT] Cocos Speed Up：" + libNames);
            }
            // Each symbol is hooked on its own, passed as library|symbol, for example
            // libgame.so|tick.
            List<String> funcList = parseFunctionSymbols(symfun);

            // 对每个函数进行单独Hook
            Log.e("OPERATE", "[GT] Function list size: " + funcList.size());
            for (String func : funcList) {
                Log.e("OPERATE", "[GT]Cocos Hooking function: " + func);
                boolean result = DLLJni.startHook(libNames + "|" + func, 6, 0);
                Log.e("OPERATE", "[GT]Hook result for " + func + ": " + result);

                // 如果有任何一个Hook成功，就设置isHook为true
                if (result) {
                    // Failures never clear isHook, so the method returns true if any one symbol
                    // hooked or if isHook was already true.
                    isHook = true;
                }
            }

            return isHook;
        }


        // The first match in this chain wins. An app that ships several of these libraries gets
        // only the first one found handled.
        if (isHasClass("org.cocos2dx.lib.Cocos2dxActivity")) {
            DLLJni.initLib();
            if (lName == null) {
                String libNames = checkIsCocosSo(context);
                AlLog.v("[GT] Custom Cocos Speed Up:" + libNames);
                isHook = DLLJni.startHook(libNames, hooktype, 0);
            } else {
                AlLog.v("[GT] Cocos Speed Up：" + lName);
                isHook = DLLJni.startHook("lib" + lName + ".so", hooktype, 0);
            }

        } else if (checkLibraryExists(context, "libil2cpp.so")) {
            DLLJni.initLib();
            AlLog.v("[GT] Unity il2cpp Speed Up");
            // arm64-v8a uses optiondata and armeabi-v7a uses optiondata2; any other ABI leaves
            // libil2cpp.so unhooked and returns false.
            if ("arm64-v8a".equals(getPreferredABI(context))) {
                isHook = DLLJni.startHook("libil2cpp.so", hooktype, optiondata);
            } else if ("armeabi-v7a".equals(getPreferredABI(context))) {
                isHook = DLLJni.startHook("libil2cpp.so", hooktype, optiondata2);
            } else {
                isHook = false;
            }
        } else if (checkLibraryExists(context, "libmono.so")) {
            DLLJni.initLib();
            AlLog.v("[GT] Unity mono Speed Up");
            isHook = DLLJni.startHook("libmono.so", hooktype, 0);
        } else if (checkLibraryExists(context, "libmonobdwgc-2.0.so")) {
            DLLJni.initLib();
            AlLog.v("[GT] New Unity mono Speed Up");
            isHook = DLLJni.startHook("libmonobdwgc-2.0.so", hooktype, 0);
        } else if (checkLibraryExists(context, "liblayaair.so")) {	//laya
            DLLJni.initLib();
            AlLog.v("[GT] Laya Speed Up");
            // liblayaair.so is not hooked here. isHook becomes true, and speed changes go through
            // LayaSpeedUp in speedChange when its classes are loadable.
            isHook = true;
        } else if (checkLibraryExists(context, "libegret.so")) {
            DLLJni.initLib();
            AlLog.v("[GT] Egret Speed Up");
            isHook = DLLJni.startHook("libegret.so", hooktype, 0);
        } else if (checkLibraryExists(context, "libUE4.so")) {
            DLLJni.initLib();
            AlLog.v("[GT] UE4 Speed Up");
            isHook = DLLJni.startHook("libUE4.so", hooktype, 0);
        } else {
            // When nothing matched, the web path is chosen. Both flags become true, so this branch
            // always succeeds, and speedChange routes to WebEnginePreHook.
            DLLJni.initLib();
            AlLog.v("[GT] WebClient Speed Up");
            isWebSpeed = true;
            isHook = true;
        }
        return isHook;
    }

    /**
     * Class.forName also runs the class's static initializer if it hasn't run yet; only
     * ClassNotFoundException becomes false.
     */
    public static boolean isHasClass(String className) {
        try {
            Class.forName(className);
            return true; // 类存在
        } catch (ClassNotFoundException e) {
            return false; // 类不存在
        }
    }

    // 解析函数符号
    public static List<String> parseFunctionSymbols(String symfun) {
        List<String> result = new ArrayList<>();
        if (symfun == null || symfun.trim().isEmpty()) {
            return result;
        }

        // Splits on commas, trims each piece and drops empty ones, so " a, ,b " gives [a, b].
        // Duplicates are kept, and null or blank input gives an empty list.
        String[] parts = symfun.split(",");
        for (String funcName : parts) {
            String trimmed = funcName.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }

        return result;
    }

    /**
     * The first matching branch wins. The web flag beats the class checks, and DLLJni.changeSpeed
     * is used only when neither the LayaSpeedUp pair nor the CocosSpeedUp pair of classes is
     * loadable.
     */
    public static void speedChange(double value) {
        AlLog.v("[GT] changespeed: value = " + value);
        if (isWebSpeed) {
            WebEnginePreHook.changewebspeed(value);
        } else if (isHasClass("com.mivaria.operate.dll.LayaAir.LayaSpeedUp") && isHasClass("layaair.game.browser.ConchJNI")) {
            LayaSpeedUp.layaChangeSpeed(value);
        } else if (isHasClass("com.mivaria.operate.dll.CocosJs.CocosSpeedUp") && (isHasClass("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge") || isHasClass("com.cocos.lib.CocosJavascriptJavaBridge"))) {
            CocosSpeedUp.changeSpeed(value);
        } else {
            DLLJni.changeSpeed(value);
        }
    }

    /**
     * Skips all detection: after the x86 check it always selects the web path and returns true.
     */
    public static boolean initSpeedEngine(Context context, String picture, String stimulation, String flag) {
        String preferredABI = getPreferredABI(context);
        if (preferredABI.contains("x86")) {
            AlLog.v("[GT] 当前机型Abi为：" + getPreferredABI(context) + "不支持加速");
            return false;
        }
        AlLog.v("[GT] WebClient2 Speed Up");
        isWebSpeed = true;
        isHook = true;
        return true;

    }
}
