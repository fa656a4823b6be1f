/*
 * Caches findViewById results by resource id, so later calls return the stored view whatever
 * parent is passed; the unchecked cast fails at the caller if the type differs.
 */
package com.evrenia.tv.utils;

import android.util.SparseArray;
import android.view.View;

public class ResourceCache
{
    private final SparseArray<View> mCachedViews = new SparseArray<View>();

    public <ViewType extends View> ViewType getViewById(View parent, int res)
    {
        View v = mCachedViews.get(res, null);
        if (null == v) {
            v = parent.findViewById(res);
            mCachedViews.put(res, v);
        }
        return (ViewType)v;
    }
}
