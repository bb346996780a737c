/*
 * Gives each test a fresh copy of target/catalog served by StoreServer on port 443. After the
 * test, it stops the server, destroys the services the test started and drops
 * LocalBroadcastManager's single instance. Tests take the system's place through its helpers:
 * startService moves the intent the app queued into a Robolectric service, installerStatus answers
 * the newest install session, installed registers packages, and waitFor idles the main looper
 * while the app's network threads work. Services built through startService stay in services, so a
 * later intent for the same class reaches the same instance and stopStore can destroy it.
 */
package jp.ne.brivario.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.service.BackgroundService;
import app.store.ui.AppListFragment;
import stubs.StoreServer;

/**
 * Runs StoreServer on a copy of the built sample catalog, and plays Android's part for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
    /**
     * A new temporary folder for each test, so files that one test deletes or rewrites in catalog
     * do not carry over to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected File catalog;
    protected StoreServer server;
    /**
     * Searched by class in startService, so one instance per class receives every intent;
     * stopStore destroys them all.
     */
    protected final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Shared by all of a test's services; each startCommand gets the next id, starting at 1.
     */
    private int startId;

    @Before
    public void startStore() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the user has already exempted the app: the first-start dialog has a test of its own
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        catalog = tmp.newFolder("catalog");
        // target/catalog must exist: listFiles gives null otherwise, and the loop throws before
        // any test body runs.
        for (File f : new File("target/catalog").listFiles()) {
            Files.copy(f.toPath(), new File(catalog, f.getName()).toPath());
        }
        // 443 is the HTTPS default port, so the app's URLs need none; the port must be free for
        // the bind to succeed.
        server = new StoreServer(catalog).start(443);
    }

    @After
    public void stopStore() throws Exception {
        server.stop();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // one instance with its receivers per process: each test starts the app anew
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void write(String name, String text) throws Exception {
        Files.write(new File(catalog, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
    }

    /** Launches the app and waits until the list shows the catalog's two apps. */
    protected MainActivity launchAndLoad() throws Exception {
        MainActivity activity = launch(launcher());
        // Fails through waitFor's timeout if the list never reaches exactly 2 items.
        waitFor(() -> activity.getAppListFragment().appList.getItemCount() == 2);
        return activity;
    }

    protected static AppListFragment.AppListAdapter.Holder row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.app_list);
        // Gives null for a position the RecyclerView has no laid-out view holder for.
        return (AppListFragment.AppListAdapter.Holder) list.findViewHolderForAdapterPosition(position);
    }

    /** Idles the main looper until done holds: the app's network work runs on other threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds with a 50 ms sleep, about 20 seconds, before failing; done is checked
        // right after each idle, so results posted from background threads are seen.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Android's part: hands the intent that the app started last, through a Parcel, to the running service or a new one. */
    @SuppressWarnings("unchecked")
    protected <T extends BackgroundService> ServiceController<T> startService(Class<T> cls) {
        // getNextStartedService also takes the intent off the queue; with nothing queued, intent
        // is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A round trip through a Parcel gives the service a copy rebuilt from the parcelled form
        // rather than the object the app made, as across a process boundary.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // The copy's extras are still parcelled; the service class's loader lets them be read back
        // as the app's own classes.
        intent.setExtrasClassLoader(cls.getClassLoader());
        parcel.recycle();
        // A running service of this class gets the intent as a further start command, as Android
        // delivers to a live service; otherwise a new one is created and recorded.
        for (ServiceController<?> running : services) {
            if (running.get().getClass() == cls) {
                return ((ServiceController<T>) running).withIntent(intent).startCommand(0, ++startId);
            }
        }
        ServiceController<T> service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
        services.add(service);
        return service;
    }

    /** Starts the service and waits until it has handled its queue. */
    protected <T extends BackgroundService> T runService(Class<T> cls) {
        T service = startService(cls).get();
        // The service's own looper; idling it returns once the jobs queued on it have run.
        shadowOf(service.looper).idle();
        return service;
    }

    protected static void installed(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    /** The system installer's part: the session succeeds or fails, and the status reaches the status activity. */
    protected Intent installerStatus(int status) {
        List<PackageInstaller.SessionInfo> sessions = installer().getAllSessions();
        // Only the newest session is marked succeeded, whatever status is passed; the status extra
        // then goes on the activity intent the app started last.
        shadowOf(installer()).setSessionSucceeds(sessions.get(sessions.size() - 1).getSessionId());
        return shadowOf(app).getNextStartedActivity().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    /** A copy of a catalog file outside the catalog; a missing file gives a path with nothing there. */
    protected File copy(String name) throws Exception {
        File copy = new File(tmp.getRoot(), name);
        if (new File(catalog, name).exists()) {
            // REPLACE_EXISTING because one test may copy the same name more than once, as
            // eachInstallErrorShowsItsMessage does with calc.apk and memo.apk.
            Files.copy(new File(catalog, name).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked: this gives null when none was shown or when that one
        // is no longer showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    protected static void mkfifo(File file) throws Exception {
        file.delete();
        // Needs a mkfifo program on the host, and a non-zero exit fails the test. The file is
        // deleted first because mkfifo fails on a path that exists.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
    }
}
