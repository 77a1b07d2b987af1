package com.dordanor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Discover.DiscoverController;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.TabBar;

/**
 * The app's one activity: the tab screens are the roots of its stack, switched by the window's
 * tab bar.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Texts are localized while views are built, so the strings load first.
        StringsLocalizer.Init(this);
        super.onCreate(savedInstanceState);

        UserPrefs prefs = Library.getDefaultUserPrefs();
        if (!prefs.hasKey("FirstLaunchDate")) {
            prefs.put("FirstLaunchDate", iOSTime.getTimestampDouble());
            prefs.flush();
        }

        Controller discover = new DiscoverController(this);
        addTab("Discover", "Main/discover_tab_main", discover);

        getWindowLayout().getTabs().getItem(0).select();
        getControllerStack().replaceAll(discover, null);
    }

    private TabBar.ItemView addTab(@NonNull String title, @NonNull String icon, @NonNull final Controller root) {
        return getWindowLayout().getTabs().addItem(StringsLocalizer.Localize(title), IconFactory.getIconDrawable(icon))
                .setSelectionCallback(new TabBar.ItemView.SelectionCallback() {
                    @Override
                    public void onTabSelected(TabBar.ItemView item, boolean selectedBeforeClick) {
                        if (selectedBeforeClick) {
                            root.scrollToTop();
                        } else {
                            getControllerStack().replaceAll(root, ControllerStack.fadeTransition());
                        }
                    }
                });
    }
}
