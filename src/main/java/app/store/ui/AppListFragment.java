/*
 * Shows the store's app list in a RecyclerView and exposes its panels and status text so the
 * hosting MainActivity can update them. Once the activity is created it looks up the views and
 * starts an update check. The activity then reports back through onLoadResult with the list or an
 * error code, and through onDownloadFinished when an app's download ends. Every callback casts
 * getActivity() to MainActivity, so the fragment works only inside that activity.
 */
package app.store.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.store.download.AppInfo;
import app.store.download.AppList;
import jp.ne.brivario.appstore.MainActivity;
import jp.ne.brivario.appstore.R;

/**
 * ストアのアプリ一覧を表すFragmentです。
 */
public class AppListFragment extends Fragment {
    /**
     * These views are public because MainActivity drives them from its download receiver.
     */
    public AppListAdapter appList = new AppListAdapter();
    /**
     * These fields stay null until onActivityCreated has run, so callers must not touch them
     * earlier.
     */
    public TextView downloadText;
    public ProgressBar downloadProgress;
    public View idlePanel;
    public View downloadPanel;
    public TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        RecyclerView list = view.findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(appList);
        idlePanel = view.findViewById(R.id.idle_panel);
        statusText = view.findViewById(R.id.list_status);
        downloadPanel = view.findViewById(R.id.download_panel);
        downloadText = view.findViewById(R.id.download_text);
        downloadProgress = view.findViewById(R.id.download_progress);
        view.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button passes true to startUpdateCheck, whereas the first load at the
                // end of this method passes false.
                statusText.setText("読み込み中...");
                ((MainActivity) getActivity()).startUpdateCheck(true);
            }
        });
        view.findViewById(R.id.btn_cancel_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).cancelCurrentDownload();
            }
        });
        statusText.setText("読み込み中...");
        ((MainActivity) getActivity()).startUpdateCheck(false);
    }

    /**
     * @param code 0:一覧, -1:エラー, -2:ダウンロード中, -3:オフライン
     */
    public void onLoadResult(int code, AppList result) {
        // Only code 0 reads result, so result is not used for the error codes; -1 and any unlisted
        // code share the generic failure text.
        if (code == 0) {
            // The adapter's list is replaced wholesale and fully redrawn, and the count shown is
            // the new list's size, e.g. 2 apps gives "2件のアプリ".
            appList.apps = result.apps;
            appList.notifyDataSetChanged();
            statusText.setText(result.apps.size() + "件のアプリ");
        } else if (code == -2) {
            statusText.setText("ダウンロード中のため一覧を更新できません");
        } else if (code == -3) {
            statusText.setText("ネットワークに接続されていません");
        } else {
            statusText.setText("アプリ一覧を取得できませんでした");
        }
    }

    public void onDownloadFinished(String appId) {
        // An unknown appId gives -1, for which getApp returns null, so only the panels are
        // switched back.
        int pos = appList.positionOf(appId);
        AppInfo item = appList.getApp(pos);
        if (item != null) {
            // Clears the row's download state and progress to 0, then rebinds just that one row.
            item.downloadState = 0;
            item.progress = 0;
            appList.notifyItemChanged(pos);
        }
        // The panels switch whether or not the app was found: the download controls are hidden and
        // the idle ones shown.
        downloadPanel.setVisibility(View.GONE);
        idlePanel.setVisibility(View.VISIBLE);
    }

    public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {
        public List<AppInfo> apps = new ArrayList<>();

        /**
         * @return 位置、見つからないときは -1
         */
        public int positionOf(String appId) {
            for (int i = 0; i < apps.size(); i++) {
                // TextUtils.equals treats two nulls as equal and null against non-null as
                // different; the first match in list order wins.
                if (TextUtils.equals(apps.get(i).appId, appId)) return i;
            }
            return -1;
        }

        public AppInfo getApp(int position) {
            // Out-of-range positions, including the -1 from positionOf, give null instead of
            // throwing.
            if (position < 0 || position >= apps.size()) return null;
            return apps.get(position);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final AppInfo app = apps.get(position);
            holder.name.setText(app.name);
            holder.version.setText("バージョン " + app.versionName);
            // An installState of 1 counts as installed, and an installed app is up to date when
            // its installed version code is at least the catalog's. For example, installed 2
            // against catalog 3 shows the update label with the button enabled, while installed 3
            // shows the latest label with the button disabled.
            boolean installed = app.installState == 1;
            boolean upToDate = installed && app.installedVersionCode >= app.versionCode;
            holder.action.setText(upToDate ? "最新" : installed ? "更新" : "インストール");
            holder.action.setEnabled(!upToDate);
            // The listener captures the AppInfo bound here and is replaced on every rebind, so a
            // recycled holder never acts on a previous row's app.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).downloadAndInstallApp(app);
                }
            });
        }

        /**
         * Holds the three child views of one item_app row, so binding does no view lookups.
         */
        public class Holder extends RecyclerView.ViewHolder {
            public final TextView name;
            public final TextView version;
            public final Button action;

            public Holder(View view) {
                super(view);
                name = view.findViewById(R.id.app_name);
                version = view.findViewById(R.id.app_version);
                action = view.findViewById(R.id.btn_app_action);
            }
        }
    }
}
