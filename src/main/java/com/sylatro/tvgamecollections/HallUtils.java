/*
 * Checks and launches the hall's games. Launch extras, as the game side (MyActivity) reads them:
 * "HallName" (the forwarding package, read by HallName), "Version" (the game version, a string for
 * GetStringParameter), "InCellVirtual" (an int for GetIntParameter); the five-argument openPackage
 * passes "Version", "Token" and "DataSign" as strings.
 */
package com.sylatro.tvgamecollections;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class HallUtils {

    public static boolean checkPackInfo(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts targetClassName in packageName. A flag of -1 adds no flags, any other value becomes
     * the intent's flags; isStack false opens the game in a new task.
     */
    public static boolean openPackage(Context context, String packageName, String packVersion,
                                      int inCellVirtual, String targetClassName, int flag,
                                      boolean isStack, String forwardPackName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, targetClassName));
        if (flag != -1) {
            intent.setFlags(flag);
        }
        if (!isStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("HallName", forwardPackName);
        intent.putExtra("Version", packVersion);
        intent.putExtra("InCellVirtual", inCellVirtual);
        context.startActivity(intent);
        return true;
    }

    /**
     * Starts the package's launch activity; false when it has none.
     */
    public static boolean openPackage(Context context, String packageName, String packVersion,
                                      String token, String dataSign) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.putExtra("Version", packVersion);
        intent.putExtra("Token", token);
        intent.putExtra("DataSign", dataSign);
        context.startActivity(intent);
        return true;
    }
}
