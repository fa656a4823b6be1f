/*
 * Hands out connection numbers and packet numbers for a bundle. Connection numbers live in a
 * static set and counter that every instance shares under a class-level lock, while the limit
 * `_maxConnection` and the packet counter belong to each instance.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import jp.co.wellavio.touclientlibrary.LogUtil;

public class P2pBundleDataManager {

    protected static final int CONNECTION_MAX = 16;

    // 使用中のコネクション番号の一覧
    protected static volatile CopyOnWriteArraySet<Short> _connectionNoSet = new CopyOnWriteArraySet<>();
    protected static volatile AtomicInteger _connectionNo = new AtomicInteger(0);
    protected volatile AtomicInteger _packetNo = new AtomicInteger(0);

    // デフォルトの最大数設定
    protected short _maxConnection = CONNECTION_MAX;

    /**
     * Example: 0 becomes 16, 300 becomes 255 and 20 stays 20.
     */
    protected void chgMaxConnection(short maxConnection) {
        _maxConnection = maxConnection;
        if (_maxConnection <= 0) {
            _maxConnection = CONNECTION_MAX;
        }
        if (_maxConnection > 255) {
            // 最大255
            _maxConnection = 255;
        }
        return;
    }

    /**
     * Returns -1 when the set already holds `_maxConnection` numbers; otherwise it advances the
     * counter round-robin within 1.._maxConnection for up to `_maxConnection` tries.
     */
    protected short getConnectionNo() {
        synchronized (P2pBundleDataManager.class) {
            short result = -1;
            if (_connectionNoSet.size() == _maxConnection) {
                // 全てのコネクション番号が使用中
                return result;
            }
            for (int index = 0; index < _maxConnection; index++) {
                result = (short) _connectionNo.incrementAndGet();
                if (result > _maxConnection) {
                    _connectionNo.set(1);
                    result = 1;
                }
                // Example with max 16: the threshold is 10, so once more than 10 numbers are in
                // use, taking number 3 frees 3-10+16 = 9.
                int CONNECTION_RELEASE_SIZE = (_maxConnection - 6);
                if (_connectionNoSet.size() > CONNECTION_RELEASE_SIZE) {
                    // 使用中の番号が閾値を超えた場合は、古い番号を解放
                    int releaseConnectionNo = result - CONNECTION_RELEASE_SIZE;
                    if (releaseConnectionNo <= 0) {
                        releaseConnectionNo += _maxConnection;
                    }
                    LogUtil.System("release connection");
                    releaseConnectionNo((short) releaseConnectionNo);
                }
                if (_connectionNoSet.contains(result) == false) {
                    _connectionNoSet.add(result);
                    break;
                }
            }
            return result;
        }
    }

    protected void releaseConnectionNo(short releaseNo) {
        synchronized (P2pBundleDataManager.class) {
            _connectionNoSet.remove(releaseNo);
        }
    }

    // パケット番号を採番
    public int getPacketNo() {
        // 0は使用しない
        int pktNo = _packetNo.addAndGet(1);
        // After overflow the counter runs through negative values; reaching 0 it is advanced once
        // more to 1.
        if(pktNo == 0) {
            pktNo = _packetNo.addAndGet(1);
        }
        return pktNo;
    }

    final Logger logger =Logger.getLogger("SampleLogging");
}
