/*
 * Links two devices over Bluetooth RFCOMM with the Serial Port Profile UUID, acting as a server, a
 * client, or both at once. As a server, startDiscoverable asks the user for visibility, the host
 * activity forwards the result to onActivityResult, and that starts ServerCreateThread, which
 * accepts one connection and hands it to a ServerThread. As a client, searchServer connects to a
 * bonded device whose name matches; if none matches, it scans and connects from the broadcast
 * receiver through connect and ClientThread. sendMessage writes a newline-terminated line to every
 * held connection, and both connection thread types share ReceiverThread, which only logs incoming
 * lines until the peer closes.
 */
package com.evrenia.lyrics;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class LyricsSynchronization {
	/**
	 * Request codes tell the two system dialogs apart in onActivityResult; only the discoverable
	 * one leads to further action.
	 */
	private static final int REQUEST_ENABLE_BT = 1234;
	private static final int REQUEST_DISCOVERABLE_BT = 5678;
	/**
	 * EXTRA_DISCOVERABLE_DURATION is in seconds, so visibility is requested for 300 s.
	 */
	private static final int DURATION = 300;
	
	private Activity mActivity;
	private final String TAG = getClass().getSimpleName();

	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, and every method here
	 * dereferences this field, so an adapter is assumed to exist.
	 */
	private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private final UUID mUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private ServerCreateThread mServerCreateThread;
	private ClientThread mClientThread;
	
    public LyricsSynchronization(Activity activity) {
        mActivity = activity;
    }

    /**
     * Bluetoothを有効にする
     */
    public void turnOn() {
        // enable() switches the radio on without a user prompt and returns before the adapter is
        // actually on.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Only has effect if the host activity forwards its own onActivityResult here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "requestCode:"+requestCode+" resultCode:"+resultCode+" data:"+data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                break;
            case REQUEST_DISCOVERABLE_BT:
                // resultCode is not checked, so the server starts whether or not the user agreed
                // to become discoverable.
                startServer();
                break;
            default:
                break;
        }
    }
    
    public void startDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DURATION);
        mActivity.startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_BT);
    }

    public void startServer() {
        Log.i(TAG, "call/startServer");
        // 起動済なら1回終了させる
        if(mServerCreateThread != null) {
            mServerCreateThread.cancel();
        }
        mServerCreateThread = new ServerCreateThread();
        mServerCreateThread.start();
    }

    public void searchServer() {
        Log.i(TAG, "call/searchServer");

        // pairing済のデバイスから対象を探す
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        // The first bonded device with either name wins, and a Set gives no defined order, so with
        // both names bonded either one may be picked.
        for(BluetoothDevice device : devices) {
            if(device.getName() != null) { // NAMEがnullの場合がある
                if(device.getName().equals("Xperia A")) {
                    connect(device);
                    return;
                } else if(device.getName().equals("Nexus 7")) {
                    connect(device);
                    return;
                }
            }
        }
        // pairing済デバイスに存在しないならScanをかける
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on each call and unregistered only when discovery finishes.
        mActivity.registerReceiver(mReceiver, filter);
        mBluetoothAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each matching device found calls connect, which cancels the previous client, so a
            // later match replaces an earlier one during the same scan.
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "ACTION_FOUND="+device.getName()+", "+device.getAddress());
                if(device.getName() != null) {
                    if(device.getName().equals("Xperia A")) {
                        connect(device);
                    } else if(device.getName().equals("Nexus 7")) {
                        connect(device);
                    }
                }

            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // discoveryの時にRegisterReceiverしたのでUnregisterしておく
                context.unregisterReceiver(mReceiver);
                Log.d(TAG, "ACTION_DISCOVERY_FINISHED");
            }
        }
    };

    /**
     * サーバーに接続する
     * @param target 接続先
     */
    public void connect(BluetoothDevice target) {
        Log.i(TAG, "call/connect name="+target.getName()+" address="+target.getAddress());
        // At most one client connection is kept; the previous socket is closed before the new
        // attempt.
        if(mClientThread != null) {
            mClientThread.cancel();
        }
        mClientThread = new ClientThread(target);
        mClientThread.start();
    }
    
    /**
     * メッセージを送る
     * @param message メッセージ
     */
    public void sendMessage(String message) {
        try {
            // Sends to both roles if both are active; per-connection server errors are caught
            // inside, so this catch only sees IOException from the client socket.
            if (mServerCreateThread != null) {
                mServerCreateThread.sendMessage(message);
            }
            if (mClientThread != null) {
                mClientThread.sendMessage(message);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * サーバーとクライアントを停止する
     */
    public void cancel() {
        
        // The fields are cleared so that later sendMessage calls skip the stopped threads.
        if(mServerCreateThread != null) {
            mServerCreateThread.cancel();
            mServerCreateThread = null;
        }

        if(mClientThread != null) {
            mClientThread.cancel();
            mClientThread = null;
        }
    }

    /**
     * サーバー側の処理
     */
    private class ServerCreateThread extends Thread {
        /**
         * Stays null if listening fails in the constructor; run then throws on accept and that is
         * caught by its catch of Exception.
         */
        private BluetoothServerSocket mServerSocket;

        private ArrayList<ServerThread> mSvThread = new ArrayList<ServerThread>();

        /**
         * Constructor
         */
        private ServerCreateThread() {
            try {
                // Registers a service record named after the app package under mUuid, which a
                // client must use to find this server.
                mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(mActivity.getPackageName(), mUuid);
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            try {
                Log.d(TAG, "accepting...");
                // Blocks until one client connects; closing mServerSocket from another thread
                // makes it throw and ends the thread.
                BluetoothSocket socket = mServerSocket.accept();
                Log.d(TAG, "accepted");
                ServerThread sv = new ServerThread(socket);
                mSvThread.add(sv);
                sv.start();
                
            } catch (Exception e) {
                e.printStackTrace();
                
            } finally {
                // The listening socket is closed after the first connection or failure, so each
                // ServerCreateThread serves one client and startServer must run again for another.
                cancel();
            }
        }

        /**
         * Server を停止する
         */
        private void cancel() {
            if (mServerSocket == null) {
                return;
            }
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 接続中のクライアントへメッセージを送信
         * @param message メッセージ
         */
        private void sendMessage(String message) {
            // A failure on one connection is logged and the remaining connections still receive
            // the message.
            for (int i = 0; i < mSvThread.size(); i++) {
                try {
                    mSvThread.get(i).sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Server を管理するためのクラス
     */
    private class ServerThread extends ReceiverThread {

        /**
         * Constructor
         * @param socket 接続済ソケット
         */
        private ServerThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                // loop returns when the peer closes its stream, and the socket is then closed in
                // finally.
                loop();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                cancel();
            }
        }

        private void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * クライアント側のSocket管理クラス
     */
    private class ClientThread extends ReceiverThread {
        private final BluetoothDevice mServer;

        /**
         * Constructor
         * @param server サーバー側
         */
        private ClientThread(BluetoothDevice server) {
            mServer = server;

            try {
                mSocket = mServer.createRfcommSocketToServiceRecord(mUuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // An ongoing scan slows connection attempts, so it is stopped before connect.
            if(mBluetoothAdapter.isDiscovering()) { // 接続前にScanを止める
                mBluetoothAdapter.cancelDiscovery();
            }

            try {
                // connect blocks until connected or failed; any failure, including a null socket,
                // is caught and the socket is closed.
                mSocket.connect();
                loop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cancel();
            }
        }

        /**
         * 自身のソケットを停止する
         */
        private void cancel() {
            if (mSocket == null) {
                return;
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * In/Outデータのやりとり登録クラス
     */
    private abstract class ReceiverThread extends Thread {
        /**
         * Set by the subclass constructors; it stays null only if socket creation failed.
         */
        protected BluetoothSocket mSocket;

        /**
         * メッセージを送る
         * @param message メッセージ
         */
        protected void sendMessage(String message) throws IOException {
            // With a null socket the message is silently dropped.
            if(mSocket != null) {
                OutputStream os = mSocket.getOutputStream();
                // Default charset bytes are followed by a newline so the peer's readLine splits
                // messages, e.g. "abc" goes out as a, b, c, \n; a message that itself contains a
                // newline arrives as several lines.
                os.write(message.getBytes());
                os.write("\n".getBytes());
            }
        }

        /**
         * 常におくられてくるinputデータを読んでる
         */
        protected void loop() throws IOException {
            // Decodes with the default charset, the same as sendMessage uses for encoding.
            BufferedReader br = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            String msg;
            // readLine blocks until a full line arrives and returns null at end of stream; closing
            // the socket elsewhere raises IOException, which reaches the thread's run.
            while ((msg = br.readLine()) != null) {
                Log.d(TAG, "receiveMessage:" + msg);
            }
        }
    }
}
