/*
 * Uses a local server socket named after the device path as a lock on a drive shared across
 * processes: whoever binds the name holds the lock, and a background thread serves it. Other
 * instances connect as clients and send 'N' to get the holder's app name, or 'Q' to stop the
 * server loop. lock() binds the name and starts the thread, unlock() sends 'Q' through a client
 * connection, and run() clears the shared socket and thread fields under the instance monitor as
 * it exits.
 */
package com.evrenia.oddcore;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.Arrays;

public class DriveExclusion implements Runnable {

    private String mTag;
    private String mAppName;

    private LocalServerSocket mLocalServerSocket = null;
    private Thread mLooper = null;
    public DriveExclusion (Context context, String devicepath) {
        // The fixed prefix plus the path gives each device its own socket name, so only instances
        // for the same path contend.
        mTag = "{9026337F-E22C-4302-908D-444967C81AD6}_"+devicepath;
        mAppName = context.getResources().getString(
                context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    }
    public synchronized boolean lock() {
        if (isLocked()) {
            return true;
        }
        try {
            // Binding throws IOException when the name is already held, which is reported as
            // false.
            mLocalServerSocket = new LocalServerSocket(mTag);
        } catch (IOException e) {
            return false;
        }
        mLooper = new Thread(this);
        mLooper.start();
        return true;
    }
    public void unlock() {
        if (mLocalServerSocket != null) {
            remoteQuit();
        }
        // isLocked() turns false at once, even before the server thread has read the quit byte.
        mLooper = null;
    }
    public boolean isLocked() {
        return (mLooper != null);
    }
    private void remoteQuit() {
        try {
            LocalSocket ls = new LocalSocket();
            ls.connect(new LocalSocketAddress(mTag));
            ls.getOutputStream().write((byte)0x51);
            ls.close();
        } catch (IOException e) {
        }

    }
    public String QueryName() {
        byte[] buf = new byte[1024];
        int n;
        String name = null;
        LocalSocket ls = new LocalSocket();
        try {
            ls.connect(new LocalSocketAddress(mTag));
            ls.getOutputStream().write((byte)0x4E);
            // One read only: a reply split across reads is cut short, and null comes back when
            // nothing is read or the connection fails.
            n = ls.getInputStream().read(buf);
            if (n > 0) {
                name = new String(Arrays.copyOf(buf, n));
            }
        } catch (IOException e) {
        } finally {
            try {
                ls.close();
            } catch (IOException e) {
            }
        }
        return name;
    }
    @Override
    public void run() {
        boolean isQuit = false;
        LocalServerSocket server = mLocalServerSocket;
        try {
            while (!isQuit && server != null) {
                LocalSocket ls = server.accept();
                int c;
                try {
                    while ((c=ls.getInputStream().read()) != -1) {
                        if (c == 0x51) { // 'Q'
                            isQuit = true;
                        }
                        if (c == 0x4E) { // 'N'
                            ls.getOutputStream().write(mAppName.getBytes());
                        }
                    }
                } finally {
                    ls.close();
                }
            }
        } catch (IOException e) {
        }
        try {
            if(server != null) {
                server.close();
            }
        } catch (IOException e) {
        }
        // Fields are cleared only if they still refer to this run's socket and thread, so a lock
        // taken afterwards is left intact.
        synchronized (this) {
            if (mLocalServerSocket == server) {
                mLocalServerSocket = null;
            }
            if (mLooper == Thread.currentThread()) {
                mLooper = null;
            }
        }

    }
}
