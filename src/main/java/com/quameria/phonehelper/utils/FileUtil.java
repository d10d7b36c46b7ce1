/*
 * Builds JSON descriptions of a directory's contents and deletes files or whole directory trees.
 * tree walks every subdirectory recursively, and treeOneLevel lists only direct children; both
 * fill the caller's object with level, path, leaf, label and a children array. delete picks
 * deleteFile or deleteDirectory, and each file actually removed is reported to the MediaScanner
 * with its MIME type.
 */
package com.quameria.phonehelper.utils;

import android.content.Context;
import android.text.TextUtils;

import com.quameria.phonehelper.media.MediaScanner;
import com.quameria.phonehelper.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
  private static final String TAG = FileUtil.class.getSimpleName();
  private Context context;

  public FileUtil(Context context) {
    this.context = context;
  }

  /**
   * Children get level and a child directory is filled by recursion with level + 1, so a directory
   * object carries its children's level: called with 0, the root and its files get 0, and a
   * subfolder's object and its entries get 1.
   */
  public void tree(JSONObject treeObj, File f, int level) {
    File[] childs = f.listFiles();

    // listFiles gives null for a non-directory or unreadable path; treeObj then stays untouched,
    // so such a child directory keeps only level, path, label and isDirectory.
    if (childs == null) {
      return;
    }

    try {
      String selfPath = f.getPath();
      if (TextUtils.isEmpty(selfPath)) {
        return;
      }

      JSONArray arrObj = new JSONArray();

      for (int i = 0; i < childs.length; ++i) {
        File childFile = childs[i];

        if (childFile == null) {
          continue;
        }

        String path = childFile.getPath();
        if (TextUtils.isEmpty(path)) {
          continue;
        }

        JSONObject childObj = new JSONObject();
        childObj.put("level", level);
        childObj.put("path", path);
        childObj.put("label", childFile.getName());
        if (childFile.isDirectory()) {
          childObj.put("isDirectory", true);
          // Recursion fills childObj in place before it is added to arrObj, and it overwrites the
          // child's level with level + 1.
          tree(childObj, childFile, level + 1);
        } else {
          // A file that no longer exists gets neither size nor leaf.
          if (childFile.exists()) {
            long length = childFile.length();
            childObj.put("size", length);
            childObj.put("leaf", true);
          }
        }
        arrObj.put(childObj);
      }
      treeObj.put("level", level);
      treeObj.put("path", f.getPath());
      // leaf is true only for an empty listing; a directory whose entries were all skipped still
      // gets leaf false and an empty children array.
      treeObj.put("leaf", childs.length == 0);
      treeObj.put("label", f.getName());
      treeObj.put("children", arrObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void treeOneLevel(JSONObject treeObj, File f, int level) {
    File[] childs = f.listFiles();

    if (childs == null) {
      return;
    }

    try {
      String selfPath = f.getPath();
      if (TextUtils.isEmpty(selfPath)) {
        return;
      }

      JSONArray arrObj = new JSONArray();

      for (int i = 0; i < childs.length; ++i) {
        File childFile = childs[i];

        if (childFile == null) {
          continue;
        }

        String path = childFile.getPath();
        if (TextUtils.isEmpty(path)) {
          continue;
        }

        JSONObject childObj = new JSONObject();
        childObj.put("level", level);
        childObj.put("path", path);
        childObj.put("label", childFile.getName());
        if (childFile.isDirectory()) {
          // The subdirectory is listed only to decide leaf: an empty folder or one that cannot be
          // listed (null) gives true, and a folder holding one file gives false. No children array
          // is added for it.
          File[] childFiles = childFile.listFiles();

          childObj.put("isDirectory", true);
          if (childFiles != null && childFiles.length > 0) {
            childObj.put("leaf", false);
          } else {
            childObj.put("leaf", true);
          }
        } else {
          if (childFile.exists()) {
            long length = childFile.length();
            childObj.put("size", length);
            childObj.put("leaf", true);
          }
        }
        arrObj.put(childObj);
      }
      treeObj.put("level", level);
      treeObj.put("path", selfPath);
      treeObj.put("leaf", childs.length == 0);
      treeObj.put("label", f.getName());
      treeObj.put("children", arrObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 删除单个文件或目录
   *
   * @param fileName 要删除的文件或目录的路径
   * @return 删除成功返回true，否则返回false
   */
  public static boolean delete(MediaScanner mediaScanner, String fileName) {
    File file = new File(fileName);
    // 如果文件路径所对应的文件不存在，则删除失败
    if (!file.exists()) {
      System.out.println("删除文件失败:" + fileName + "不存在！");
      return false;
    }
    // Anything that exists but is not a regular file goes to deleteDirectory, which returns false
    // unless it is a directory.
    if (file.isFile()) {
      return deleteFile(mediaScanner, fileName);
    } else {
      return deleteDirectory(mediaScanner, fileName);
    }
  }

  /**
   * 删除单个文件
   *
   * @param fileName 要删除的文件的文件名
   * @return 单个文件删除成功返回true，否则返回false
   */
  public static boolean deleteFile(MediaScanner mediaScanner, String fileName) {
    File file = new File(fileName);
    // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
    if (file.exists() && file.isFile()) {

      // The media scan runs only after a successful delete, with a one-entry path list and a
      // matching MIME type list.
      if (file.delete()) {
        ArrayList<String> updatePaths = new ArrayList<>();
        ArrayList<String> mimeTypes = new ArrayList<>();

        String mediaType = MediaUtils.getMimeType(file.getPath());
        mimeTypes.add(mediaType);
        updatePaths.add(file.getPath());
        mediaScanner.scanFiles(updatePaths, mimeTypes);
        System.out.println("删除单个文件" + fileName + "成功！");
        return true;
      } else {
        System.out.println("删除单个文件" + fileName + "失败！");
        return false;
      }
    } else {
      System.out.println("删除单个文件失败：" + fileName + "不存在！");
      return false;
    }
  }

  /**
   * 删除目录及目录下的文件
   *
   * @param dir 要删除的目录的文件路径
   * @return 目录删除成功返回true，否则返回false
   */
  public static boolean deleteDirectory(MediaScanner mediaScanner, String dir) {
    // 如果dir不以文件分隔符结尾，自动添加文件分隔符
    if (!dir.endsWith(File.separator)) {
      dir = dir + File.separator;
    }
    File dirFile = new File(dir);
    // 如果dir对应的文件不存在，或者不是一个目录，则退出
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      System.out.println("删除目录失败：" + dir + "不存在！");
      return false;
    }
    boolean flag = true;
    // 删除文件夹下的所有文件(包括子目录)
    File[] files = dirFile.listFiles();
    if (files == null) {
      return false;
    }
    // Stops at the first failed entry; entries deleted before it stay deleted, and the rest and
    // the directory remain. Entries that are neither files nor directories are skipped.
    for (int i = 0; i < files.length; i++) {
      // 删除子文件
      if (files[i].isFile()) {
        flag = deleteFile(mediaScanner, files[i].getAbsolutePath());
        if (!flag)
          break;
      }
      // 删除子目录
      else if (files[i].isDirectory()) {
        // Depth-first: each subdirectory is emptied and removed before the next entry.
        flag = deleteDirectory(mediaScanner, files[i].getAbsolutePath());
        if (!flag)
          break;
      }
    }
    if (!flag) {
      System.out.println("删除目录失败！");
      return false;
    }
    // 删除当前目录
    if (dirFile.delete()) {
      System.out.println("删除目录" + dir + "成功！");
      return true;
    } else {
      return false;
    }
  }
}
