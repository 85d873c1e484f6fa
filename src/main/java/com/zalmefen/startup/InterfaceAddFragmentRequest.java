/*
 * Callback contract through which a component asks its implementer to add or remove a tagged
 * fragment.
 */
package com.zalmefen.startup;

import android.support.v4.app.Fragment;

public interface InterfaceAddFragmentRequest  {
    
    void onAddFragment(Fragment fragToStart, String fragTag, int openState);
    void onRemoveFragment(Fragment fragToRemove, String fragTag, int openState);
}
