package com.torlelin.sdk;

import android.content.Context;

/**
 * What the SDK reports of the application: its id is its package name.
 */
final class AppInfo {

  /**
   * Read once from the context; the field is final, so it never changes.
   */
  final String appId;

  AppInfo(Context context) {
    appId = context.getPackageName();
  }

}
