/*
 * Settings screen that shows the app version, the self update controls, and the auto update, Wi-Fi
 * only and update interval preferences. After onCreateView has inflated the layout,
 * onActivityCreated binds the views, loads the stored values and installs listeners that write
 * changes straight back to the default SharedPreferences as the ints 0 or 1. Self update, cancel,
 * notice and interval actions are delegated to MainActivity. MainActivityReceiver drives the
 * public download views directly and calls setDownloadingStopped to return them to idle.
 */
package app.store.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import jp.ne.brivario.appstore.MainActivity;
import jp.ne.brivario.appstore.R;
import jp.ne.brivario.appstore.UpdateJobService;

/**
 * 設定画面を表すFragmentです。
 */
public class SettingsFragment extends Fragment {
    public static final boolean DEBUG = false;
    /**
     * Public so MainActivityReceiver can change them directly; they stay null until
     * onActivityCreated runs, so setDownloadingStopped must not be called before then.
     */
    public Button updateSelfButton;
    public Button cancelUpdateButton;
    public TextView downloadingText;
    public ProgressBar progressBar;
    public SharedPreferences prefs;
    public Switch autoUpdateSwitch;
    public Switch wifiOnlySwitch;
    public TextView updateIntervalText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (DEBUG) {
            Log.d("SettingsFragment", "onActivityCreated");
        }
        // These are the same default preferences AutoUpdater reads, so each change here takes
        // effect on its next check.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final View view = getView();

        view.findViewById(R.id.settings_app_info)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.showNoticeDialog();
                }
            });

        TextView appVersionTextView = view.findViewById(R.id.val_app_version);
        String appVersion = "1.0.2";
        appVersionTextView.setText(appVersion);

        updateSelfButton =
            view.findViewById(R.id.btn_upd_self);
        updateSelfButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While any download is active, a toast is shown instead. Otherwise the button
                    // is disabled before checkSelfUpdate to block a second tap, and
                    // setDownloadingStopped is what enables it again.
                    if (((MainActivity) getActivity()).hasActiveDownload()) {
                        ((MainActivity) getActivity())
                            .showDownloadingToast();
                    } else {
                        updateSelfButton.setEnabled(false);
                        ((MainActivity) getActivity()).checkSelfUpdate();
                    }
                }
            });

        cancelUpdateButton =
            view.findViewById(R.id.btn_cancel_upd_self);
        cancelUpdateButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).cancelSelfDownload();
                }
            });

        downloadingText =
            view.findViewById(R.id.selfupd_downloading);
        progressBar =
            view.findViewById(R.id.selfupd_progress);

        int autoUpdate = prefs.getInt("auto_update", 1);
        autoUpdateSwitch = view.findViewById(R.id.sw_autoupd);
        // The switch is on only for exactly 1, while AutoUpdater treats any nonzero value as on;
        // the two agree because this listener writes only 0 or 1.
        autoUpdateSwitch.setChecked(autoUpdate == 1);
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int value = isChecked ? 1 : 0;
                prefs.edit().putInt("auto_update", value).apply();
                // The update job is rescheduled on every toggle, on or off, right after the new
                // value is saved.
                UpdateJobService.scheduleUpdates(getContext());

                // isIgnoringBatteryOptimizations exists from API 23. On those versions, turning
                // auto update on opens the system prompt to exempt this package unless it is
                // already exempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isChecked) {
                        Context context = getContext();
                        String packageName = context.getPackageName();
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        int wifiOnly = prefs.getInt("wifi_only", 1);
        wifiOnlySwitch = view.findViewById(R.id.sw_wifi);
        wifiOnlySwitch.setChecked(wifiOnly == 1);
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int value = isChecked ? 1 : 0;
                // The value is only saved; AutoUpdater reads it at the start of its next check.
                prefs.edit().putInt("wifi_only", value).apply();
            }
        });
        // The interval is stored in minutes, with a default of 3 * 60 = 180; if intervalLabel
        // returns no label for the value, the text keeps its layout default.
        long mins = prefs.getLong("update_interval", 3 * 60);
        updateIntervalText = view.findViewById(R.id.val_upd_interval);
        Integer label = UpdateIntervalDialog.intervalLabel(mins);
        if (label != null) {
            updateIntervalText.setText(label);
        }
        view.findViewById(R.id.pref_upd_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showUpdateIntervalDialog();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings,
            container,
            false);
    }

    /**
     * Returns the download controls to idle: hides the text and the bar, shows and enables the
     * update button, and hides cancel. MainActivityReceiver calls it on every terminal self
     * download broadcast.
     */
    public void setDownloadingStopped() {
        if (DEBUG) {
            Log.d("SettingsFragment", "setStateDownloadingStopped");
        }
        downloadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        updateSelfButton.setEnabled(true);
        updateSelfButton.setVisibility(View.VISIBLE);
        cancelUpdateButton.setVisibility(View.GONE);
    }

}
