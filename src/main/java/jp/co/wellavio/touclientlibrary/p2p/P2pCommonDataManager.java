/*
 * Keeps one lazily created instance that tracks which bundle numbers 0–255 are in use in a static
 * set; callers take the lowest free number and must release it when the bundle ends.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.util.concurrent.CopyOnWriteArraySet;

public class P2pCommonDataManager {

    protected static final int BUNDLE_MAX = 256;

    // 使用中のバンドル番号(0-255)の一覧
    protected static volatile P2pCommonDataManager _instance = null;
    protected static volatile CopyOnWriteArraySet<Short> _bundleNoSet = new CopyOnWriteArraySet<>();

    public static synchronized P2pCommonDataManager getInstance() {
        if (_instance == null) {
            _instance = new P2pCommonDataManager();
        }
        return _instance;
    }

    /**
     * Returns the lowest free number and marks it used, or -1 when all 256 are taken.
     */
    public synchronized short getBundleNo() {
        short result = -1;
        if (_bundleNoSet.size() == BUNDLE_MAX) {
            // 最大までバンドルされている場合
            return result;
        }
        for (short i = 0; i < BUNDLE_MAX; i++) {
            if (_bundleNoSet.contains(i) == false) {
                result = i;
                _bundleNoSet.add(result);
                break;
            }
        }
        return result;
    }

    /**
     * Removing a number that is not in use leaves the set unchanged.
     */
    public synchronized void releaseBundleNo(short bundleNo) {
        _bundleNoSet.remove(bundleNo);
    }
}
