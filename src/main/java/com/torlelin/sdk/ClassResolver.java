package com.torlelin.sdk;

/**
 * Looks up the SDK's classes by name.
 */
final class ClassResolver {

  /**
   * Class.forName also runs the class's static initializer on first lookup.
   */
  static Class<?> findClass(String name) throws ClassNotFoundException {
    return Class.forName(name);
  }

}
