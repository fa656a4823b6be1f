package com.evrenia.oddcore;

/**
 * 
 * 
 * Development Speedx SDK.
 */

public class SXSDK {

    static {
        // Both libraries load once, when this class is first initialized. If either is missing,
        // UnsatisfiedLinkError is thrown and no native method here can be used.
        System.loadLibrary("SxUvlClient");
        System.loadLibrary("sxsdk");
    }

    /**
     * Initializes SxUvl Library
     * 
     * @return result code.
     */
    public native int Initialize();

    /**
     * Uninitializes SxUvl Library
     * 
     * @return result code.
     */
    public native int Uninitialize();

    /**
     * Gets HardwareId.
     * 
     * @return hardware ID.
     */
    public native String GetHardwareId();

    /**
     * Searches avaiable Speedx device.
     * 
     * @param serial specify serial number to find
     * 
     * @return result code.
     */
    public native int Search(String serial);

    /**
     * Searches avaiable Speedx device temporarily.
     * 
     * @param serial specify serial number to find
     *          
     * @return result code.
     */
    public native int SearchTemporarily(String serial);

    /**
     * Open USB port for communicate. This function need to be call before do anything with the device.
     * 
     * @return result code.
     */
    public native int Open();

    /**
     * Close the port after the communicate done.
     * 
     * @return result code.
     */
    public native int Close();

    /**
     * This clear feature is according with USB specifications.
     * 
     * @param nDeviceType device type.
     *          
     * @return result code.
     */
    public native int ClearFeature(int nDeviceType);

    /**
     * Control transfer.
     * 
     * @param buf data buffer.
     * 
     * @param nLen buf length.
     * 
     * @param nTimeOut time out.
     */
    public native int ControlTransfer(byte[] buf, int nLen, int nTimeOut, int nRet, int nLenTransferred);

    /**
     * Bulk transfer.
     * 
     * @param buf data buffer.
     * 
     * @param nLen buf length.
     * 
     * @param nBulkDeviceType bulk device type.
     * 
     * @param nTimeOut time out.
     * 
     * @return success or fail.
     */
    public native int BulkTransfer(byte[] buf, int nLen, int nBulkDeviceType, int nTimeOut);
    
    /**
     * This has no return value, so any result reaches Java only through native code writing into
     * buf.
     */
    public native void DeviceSearch(byte[] buf);
}
