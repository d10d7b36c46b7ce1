/*
 * Each construction loads the JNIControl library backing both native methods.
 */
package com.quameria.phonehelper.utils;

public class JNIUtil {
  public JNIUtil(){
    System.loadLibrary("JNIControl");
  }
  public native String sayHello();
  public native boolean creatFile(String path, long fileSize);
}
