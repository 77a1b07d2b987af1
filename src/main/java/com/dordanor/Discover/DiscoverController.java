/*
 * Controller for the discover tab. It shows a DiscoveryView with the toolbar and tabs visible, and
 * each time it appears it pads that view so its content sits between the toolbar and the bottom
 * bars.
 */
package com.dordanor.Discover;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;

public class DiscoverController extends Controller {

    public DiscoverController(@NonNull BaseActivity activity) {
        super(activity);
        setToolbarVisible(true);
        setTabsVisible(true);
    }

    @Override
    protected @Nullable
    View createView() {

        return new DiscoveryView(getActivity());
    }

    @Override
    public void willAppear() {
        super.willAppear();

        getView().setPadding(0,
                getWindowLayout().getToolbar().getHeight(),
                0,
                getWindowLayout().getTabs().getHeight() + getWindowLayout().getNavigationHeight());
    }

}
