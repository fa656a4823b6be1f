package jp.welmerex.sdk;

import java.util.List;

/**
 * A page of results: how many matched on the service, and how many of them this page holds.
 */
public interface SpList<E> extends List<E> {
    int getMatchedCount();

    int getReturnedCount();
}
