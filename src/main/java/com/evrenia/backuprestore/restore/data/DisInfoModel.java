/*
 * Holds three facts about a disc behind getters and setters: whether it is the last disc, an OS
 * type string and a disc count. The constructor sets each one through its setter.
 */
package com.evrenia.backuprestore.restore.data;

public class DisInfoModel {

    private boolean isLastDis;
    private String mTypeOfOS;
    private int mNumOfDis;

    public DisInfoModel(boolean isLastDis, String mTypeOfOS, int mNumOfDis) {
        setLastDis(isLastDis);
        setTypeOfOS(mTypeOfOS);
        setNumOfDis(mNumOfDis);
    }

    public boolean isLastDisk() {
        return isLastDis;
    }

    public void setLastDis(boolean lastDis) {
        isLastDis = lastDis;
    }

    public String getTypeOfOS() {
        return mTypeOfOS;
    }

    public void setTypeOfOS(String typeOfOS) {
        mTypeOfOS = typeOfOS;
    }

    public int getNumOfDis() {
        return mNumOfDis;
    }

    public void setNumOfDis(int numOfDis) {
        mNumOfDis = numOfDis;
    }
}
