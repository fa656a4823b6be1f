/*
 * Holds one listed file's path, size, hash and key as public fields, all four set together by the
 * constructor.
 */
package com.evrenia.backuprestore;

public class FileData {
  public String filelist_path;
  public long   filelist_size;
  public long   filelist_hash;
  public String filelist_key;

  public FileData(String filelist_path, long filelist_size, long filelist_hash, String filelist_key) {
    this.filelist_path = filelist_path;
    this.filelist_size = filelist_size;
    this.filelist_hash = filelist_hash;
    this.filelist_key  = filelist_key;
  }
}
