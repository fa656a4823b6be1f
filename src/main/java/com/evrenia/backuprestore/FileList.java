/*
 * Collects FileData entries in insertion order in a public, growable list.
 */
package com.evrenia.backuprestore;

import java.util.ArrayList;
import java.util.List;

public class FileList {
  public List<FileData> fileData = new ArrayList<FileData>();

  void add(FileData data) {
    fileData.add(data);
  }
}
