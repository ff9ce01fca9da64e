package com.torlelin.sdk;

import android.content.Context;
import android.provider.Settings;

/**
 * Device id source that ErrorLogger.getUserId calls by reflection.
 */
final class ʽ {

  /**
   * Settings.Secure.getString gives null when the setting is not set.
   */
  static String ˎ(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

}
