/*
 * Keeps a static list of live BaseActivity instances in creation order; each activity adds itself
 * in onCreate and removes itself in onDestroy.
 */
package com.zalrorio.documentscanner.views.common.base;

import java.util.ArrayList;
import java.util.List;

public class BackStackManager {

    private static List<BaseActivity> mBackStackList = new ArrayList<>();

    static void add(BaseActivity baseActivity) {
        mBackStackList.add(baseActivity);
    }

    static void remove(BaseActivity baseActivity) {
        mBackStackList.remove(baseActivity);
    }


    public static int size() {
        return mBackStackList.size();
    }

    public static String getPrevActivityName() {
        if (size() > 1) {
            // Index size() - 2 is the activity created just before the newest live one; with fewer
            // than two, null is returned.
            return mBackStackList.get(size() - 2).getClass().getSimpleName();
        }
        return null;
    }
}
