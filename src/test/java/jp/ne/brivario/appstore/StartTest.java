/*
 * Launches MainActivity under Robolectric with the launcher intent, as the system does, and checks
 * the start screen: the toolbar title, the list tab selected and its AppListFragment visible. It
 * then clicks the settings item and the list item in turn. After each click it checks which
 * fragment shows and which item is selected, and it reads the version text on the settings screen.
 * The main looper is idled after startup and after each click so that work posted to it has run
 * before the views are read.
 */
package jp.ne.brivario.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.ui.AppListFragment;
import app.store.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheListAndSwitchesTabs() {
        // Fails early if Robolectric did not build MyApp from the manifest, before any screen is
        // checked.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        assertEquals("アプリストア", toolbar.getTitle().toString());
        assertTrue(activity.appListItem.isSelected());
        // The lookup uses tag "0", which ties this test to the tag MainActivity gives the list
        // fragment.
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("0");
        assertTrue(list instanceof AppListFragment && list.isVisible());

        activity.settingsItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = activity.getSettingsFragment();
        assertNotNull(settings);
        // The same list reference is checked across the switch, so isHidden shows that the
        // fragment was hidden and kept rather than removed.
        assertTrue(settings.isVisible() && list.isHidden() && activity.settingsItem.isSelected());
        assertEquals("1.0.2", ((TextView) settings.getView().findViewById(R.id.val_app_version)).getText().toString());

        activity.appListItem.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isVisible() && settings.isHidden() && activity.appListItem.isSelected());
    }
}
