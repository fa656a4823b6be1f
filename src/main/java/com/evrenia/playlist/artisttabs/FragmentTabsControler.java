/*
 * Switches the fragment shown in one container, using a tag as both the fragment tag and the
 * back-stack entry name. A tag that is already on the back stack is returned to by popping the
 * entries above it; otherwise a new instance is created and swapped in. The controller also
 * remembers the tag of the first back-stacked BaseArtistFragment, and it reports which fragment
 * currently occupies the container.
 */
package com.evrenia.playlist.artisttabs;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.evrenia.playlist.artisttabs.discography.ArtistDiscographyFragment;
import com.evrenia.playlist.artisttabs.news.ArtistNewsFragment;
import com.evrenia.playlist.artisttabs.profile.ArtistProfileFragment;
import com.evrenia.playlist.searchcard.BaseSearchCardFragment;

public class FragmentTabsControler {

    /**
     * Both constants equal -1, and switchFragment also returns a bare -1 when the class cannot be
     * instantiated, so these outcomes share one value.
     */
    public static final int EXIT_FRAGMENT_IN_BACKSTACK = -1;
    public static final int UNKNOW_INSTANCE_FRAGMENT = -1;
    private FragmentManager mFragmentManager;
    private int mContainerId;

    public FragmentTabsControler(FragmentManager fm, int containerId) {
        mFragmentManager = fm;
        mContainerId = containerId;
    }

    private String theFirstTag;

    /**
     * Returns the id from commitAllowingStateLoss, which is the new back-stack entry id when
     * addBackStack is true and a negative number otherwise, or -1 when no transaction is made.
     */
    public int switchFragment(Class<? extends Fragment> targetFragmentClass,
                              String targetTag, Bundle bundle, boolean addBackStack) {
        if (isFragmentCurrentExit(targetTag))
            return EXIT_FRAGMENT_IN_BACKSTACK;
        boolean isFragmentExist = false;
        try {
            // Flag 0 pops every entry above the one named targetTag and leaves that entry on top;
            // true means it existed, so it is shown again rather than recreated. An
            // IllegalStateException is logged and counts as not found.
            isFragmentExist = mFragmentManager.popBackStackImmediate(targetTag, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (!isFragmentExist) {
            FragmentTransaction transaction;
            Fragment targetFragment = null;
            try {
                // newInstance needs an accessible no-argument constructor; either failure leaves
                // targetFragment null.
                targetFragment = targetFragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (targetFragment == null)
                return -1;

            // Gives every new fragment a non-null arguments Bundle even when the caller passes
            // none.
            if (bundle == null) {
                bundle = new Bundle();
            }

            targetFragment.setArguments(bundle);

            transaction = mFragmentManager.beginTransaction();
            transaction.replace(mContainerId, targetFragment, targetTag);

            if (addBackStack) {
                transaction.addToBackStack(targetTag);
                // Only back-stacked switches can record the first tab.
                setFirstArtistTab(targetTag, targetFragment);
            }

            return transaction.commitAllowingStateLoss();
        } else {
            return EXIT_FRAGMENT_IN_BACKSTACK;
        }
    }

    private void setFirstArtistTab(String targetTag, Fragment targetFragment) {
        if (targetFragment instanceof BaseArtistFragment) {
            // Keeps the earliest tag; later artist fragments change nothing until
            // setFirstTabSelected sets it again.
            if (theFirstTag == null)
                theFirstTag = targetTag;
        }
    }

    /**
     * Checks only the newest back-stack entry, so a tag that is deeper in the stack gives false;
     * targetTag must not be null.
     */
    public boolean isFragmentCurrentExit(String targetTag) {
        int count = mFragmentManager.getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry backStackEntry = mFragmentManager
                    .getBackStackEntryAt(count - 1);
            if (backStackEntry != null && targetTag.equals(backStackEntry.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The class name becomes the tag, so each fragment class has a single back-stack name.
     */
    public int switchFragment(Class<? extends BaseFragment> targetFragmentClass) {
        return switchFragment(targetFragmentClass, targetFragmentClass.getName(), null, true);
    }

    public int switchFragment(Class<? extends BaseFragment> targetFragmentClass, Bundle bundle) {
        return switchFragment(targetFragmentClass, targetFragmentClass.getName(), bundle, true);
    }

    public BaseSearchCardFragment getCurrentSearchCardFragment() {
        Fragment retFragment = mFragmentManager.findFragmentById(mContainerId);
        if (retFragment instanceof BaseSearchCardFragment)
            return (BaseSearchCardFragment) retFragment;
        else
            return null;
    }

    public BaseArtistFragment getCurrentTabFragment() {
        Fragment fragment = mFragmentManager.findFragmentById(mContainerId);
        if (fragment instanceof BaseArtistFragment)
            return (BaseArtistFragment) fragment;
        else
            return null;
    }

    public boolean popFragment() {
        boolean isFragmentExist = false;
        try {
            // Pops only the top entry; returns false when the stack is empty or the pop throws
            // IllegalStateException.
            isFragmentExist = mFragmentManager.popBackStackImmediate();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return isFragmentExist;
    }

    public boolean isTabsFragment() {
        return getCurrentTabFragment() instanceof ArtistNewsFragment
                || getCurrentTabFragment() instanceof ArtistDiscographyFragment
                || getCurrentTabFragment() instanceof ArtistProfileFragment;
    }

    public String getTheFirstTabSelected() {
        return theFirstTag;
    }

    /**
     * Setting null lets the next back-stacked BaseArtistFragment be recorded as the first tab
     * again.
     */
    public void setFirstTabSelected(String theFirstTabSelected) {
        this.theFirstTag = theFirstTabSelected;
    }

}
