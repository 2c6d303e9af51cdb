/*
 * Keeps toolbar display state in the manner of ActionBar display options and pushes it onto a
 * Toolbar. setDisplayOptions compares old and new options and updates only the parts whose bits
 * changed. The title, icons and custom view are stored in fields, so they can be shown again after
 * being hidden. updateNavigationDescription and updateLogo read displayOpts, so they act on
 * whatever options are current when called.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;

public final class ToolbarDisplay implements ToolbarWrapper {
    public Toolbar toolbar;

    public int displayOpts;
    public View customView;
    public CharSequence title;
    public CharSequence subtitle;
    public Drawable navIcon;
    public Drawable logo;
    public CharSequence navDescription;
    public int defaultNavDescriptionRes;

    public boolean menuPrepared;
    public Drawable defaultNavIcon;
    public Drawable defaultLogo;

    public MenuPresenter menuPresenter;

    public boolean navIconSet;

    public Window.Callback windowCallback;

    public final void setDisplayOptions(int newOpts) {
        final int oldOpts = displayOpts;
        // XOR keeps only the flipped bits: going from DISPLAY_SHOW_TITLE|DISPLAY_SHOW_HOME to
        // DISPLAY_SHOW_HOME gives DISPLAY_SHOW_TITLE alone, so only the title and subtitle are
        // cleared.
        final int changed = oldOpts ^ newOpts;
        // This is stored before the helpers run, because updateNavigationDescription and
        // updateLogo read displayOpts.
        displayOpts = newOpts;
        if (changed != 0) {
            if ((changed & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                if ((newOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                    updateNavigationDescription();
                }
                if ((displayOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                    // navIcon falls back to defaultNavIcon when unset.
                    toolbar.setNavigationIcon(navIcon != null ? navIcon : defaultNavIcon);
                } else {
                    toolbar.setNavigationIcon(null);
                }
            }
            // DISPLAY_USE_LOGO and DISPLAY_SHOW_HOME both decide the logo, so a change in either refreshes it.
            if ((changed & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME)) != 0) {
                updateLogo();
            }
            if ((changed & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                if ((newOpts & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                    // The stored title and subtitle stay in their fields while hidden, so turning
                    // the flag back on restores them.
                    toolbar.setTitle(title);
                    toolbar.setSubtitle(subtitle);
                } else {
                    toolbar.setTitle(null);
                    toolbar.setSubtitle(null);
                }
            }
            if ((changed & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
                // With no custom view, toggling DISPLAY_SHOW_CUSTOM changes nothing on the toolbar.
                if (customView != null) {
                    if ((newOpts & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
                        toolbar.addView(customView);
                    } else {
                        toolbar.removeView(customView);
                    }
                }
            }
        }
    }

    public final void updateNavigationDescription() {
        if ((displayOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            if (TextUtils.isEmpty(navDescription)) {
                // A null or empty navDescription falls back to the default resource id.
                toolbar.setNavigationContentDescription(defaultNavDescriptionRes);
            } else {
                toolbar.setNavigationContentDescription(navDescription);
            }
        }
    }

    public final void updateLogo() {
        Drawable logo = null;
        // DISPLAY_SHOW_HOME shows a logo at all. DISPLAY_USE_LOGO prefers the set logo, falling back
        // to defaultLogo. Without DISPLAY_USE_LOGO, only defaultLogo is used.
        if ((displayOpts & ActionBar.DISPLAY_SHOW_HOME) != 0) {
            logo = (displayOpts & ActionBar.DISPLAY_USE_LOGO) != 0
                    ? (this.logo != null ? this.logo : defaultLogo) : defaultLogo;
        }
        // With DISPLAY_SHOW_HOME off, logo stays null and the toolbar logo is cleared.
        toolbar.setLogo(logo);
    }
}
