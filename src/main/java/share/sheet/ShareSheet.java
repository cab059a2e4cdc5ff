/*
 * Shows a bottom sheet grid of installed apps that can receive shared text, and sends an
 * ACTION_SEND intent to the app the user taps. A caller sets the context with withContext before
 * shareWith shows the sheet. setupDialog then builds the grid and, if no targets are held yet,
 * starts a background scan that fills the shared target list. The adapter exposes only the count
 * it last snapshotted, so the grid grows when the scan's onPostExecute calls refresh. Tapping a
 * row either hands the text to the copy listener or builds the send intent, and the sheet is
 * dismissed either way.
 */
package share.sheet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ai.alleno.covoid.R;
import library.ui.kit.share.model.ShareTarget;

public class ShareSheet extends BottomSheetDialogFragment {
  private Context context;
  private PackageManager packageManager;
  /**
   * Filled on the background thread by LoadAppsTask and read by the adapter on the main thread. It
   * is kept across setupDialog calls, so a later setup skips the scan.
   */
  private ArrayList<ShareTarget> targets = new ArrayList<>();
  private ShareTarget selectedTarget;
  private ShareTextListener listener;
  /**
   * shareText and subject come from shareWith, title is shown only when non-null, and authority is
   * passed to FileProvider when a file is shared.
   */
  private String title, subject, shareText, authority;
  private File shareFile;
  private Drawable copyIcon;
  /**
   * Enables the copy row; while this is set, the adapter treats its last row as that entry.
   */
  private boolean showCopyItem;
  private AppAdapter adapter;

  public ShareSheet() {
    setStyle(STYLE_NORMAL, R.style.LibraryBottomSheetDialogTheme);
  }

  /**
   * Must run before the sheet is shown, because the scan uses packageManager and the file branch
   * of the click handler uses context, and both are set here.
   */
  public ShareSheet withContext(Context context) {
    this.context = context;
    packageManager = context.getPackageManager();
    return this;
  }

  @SuppressLint("RestrictedApi")
  @Override
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    View contentView = View.inflate(getContext(), R.layout.library_intent_share_files, null);
    dialog.setContentView(contentView);
    TextView textTitle = (TextView) contentView.findViewById(R.id.id_text_title);
    if (title != null) {
      textTitle.setText(title);
    }
    RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.id_recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
    // Scans only when the list is empty, so targets found earlier are reused and not added twice.
    if (targets.isEmpty()) {
      new LoadAppsTask().execute();
    }
    // The task starts before the adapter exists, but its onPostExecute is posted to the main
    // thread and cannot run until this method returns, so adapter is set by the time refresh is
    // called.
    adapter = new AppAdapter();
    recyclerView.setAdapter(adapter);
  }

  public void shareWith(FragmentManager fragmentManager, String text, String subject) {
    this.subject = subject;
    this.shareText = text;
    // The text is stored before show so that setupDialog and the click handler can read it. getTag
    // is null until the fragment has been added.
    show(fragmentManager, getTag());
  }

  @SuppressLint("StaticFieldLeak")
  private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      // Runs off the main thread and lists every installed application, including ones that cannot
      // receive shares; addShareTargets does the filtering.
      addShareTargets(packageManager.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES));
      return null;
    }

    private void addShareTargets(List<ApplicationInfo> list) {
      for (ApplicationInfo info : list) {
        try {
          String packageName = info.packageName;
          // A null launch intent means the app has no launcher entry, so it is skipped before the
          // package check.
          Intent shareIntent = packageManager.getLaunchIntentForPackage(packageName);
          if (shareIntent != null) {
            // Only packages in this fixed set become targets. Label and icon are loaded here, off
            // the main thread, so binding a row does no loading.
            if (packageName.equals("com.whatsapp") || packageName.equals("com.android.bluetooth") || packageName.equals("com.twitter.android") || packageName.equals("com.bsb.hike") || packageName.equals("com.google.android.talk") || packageName.equals("com.lenovo.anyshare.gps") || packageName.equals("com.google.android.gm") || packageName.equals("com.google.android.apps.docs") || packageName.equals("com.facebook.katana") || packageName.equals("com.facebook.orca") || packageName.equals("com.facebook.lite") || packageName.equals("com.google.android.apps.plus") || packageName.equals("com.pinterest") || packageName.equals("com.textedin.android") || packageName.equals("com.reddit.frontpage") || packageName.equals("com.tumblr") || packageName.equals("com.imo.android.imoim") || packageName.equals("jp.naver.line.android") || packageName.equals("com.tencent.mm") || packageName.equals("kik.android") || packageName.equals("com.skype.m2") || packageName.equals("org.telegram.messenger") || packageName.equals("com.snapchat.android") || packageName.equals("com.instagram.android") || packageName.equals("org.telegram.messenger") || packageName.equals("com.android.email") || packageName.equals("com.android.mms")) {
              targets.add(new ShareTarget(info.loadLabel(packageManager).toString(),
                  packageName,
                  info.loadIcon(packageManager)));
            }
          }
          if (showCopyItem) {
            targets.add(new ShareTarget("Copy to\nClipboard", null, copyIcon));
          }
        } catch (Exception exception) {
          // apps that fail to load are skipped
        }
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Runs on the main thread, so the new count snapshot and notifyDataSetChanged happen on the
      // thread that reads the adapter.
      adapter.refresh();
    }
  }


  /**
   * Receives the share text when the copy row is tapped; the sheet itself does not write to the
   * clipboard.
   */
  public interface ShareTextListener {
    void onCopy(String text);
  }


  /**
   * itemCount is a snapshot of the target count taken on the main thread at construction and on
   * refresh. The grid shows that many rows, so it never reads the list while the scan fills it, and
   * it decides which row acts as the copy entry.
   */
  private class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
    private int itemCount;

    public AppAdapter() {
      itemCount = targets.size();
    }

    /**
     * Must run on the main thread; it is called from onPostExecute after the scan finishes.
     */
    private void refresh() {
      itemCount = targets.size();
      notifyDataSetChanged();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      return new AppViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.library_intent_share_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
      // position is below itemCount, which never exceeds the list size at snapshot time, and the
      // list only grows, so this get stays in range.
      ShareTarget target = targets.get(position);
      holder.label.setText(target.getLabel());
      holder.icon.setImageDrawable(target.getIcon());
    }


    @Override
    public int getItemCount() {
      return itemCount;
    }

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView label;
      AppCompatImageView icon;

      AppViewHolder(View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.id_text);
        icon = (AppCompatImageView) itemView.findViewById(R.id.id_image);
        itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
        // For example, with 9 targets snapshotted and showCopyItem set, tapping position 8 calls
        // the listener, while positions 0 to 7 send an intent.
        int position = getAdapterPosition();
        // when enabled, the copy entry is treated as the last item
        if (showCopyItem && position == itemCount - 1) {
          if (listener != null) {
            listener.onCopy(shareText);
          }
        } else {
          selectedTarget = targets.get(getAdapterPosition());
          try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            String type = "text/plain";

            // From Android N on, a plain file URI may not be exposed to other apps, so a content
            // URI is built through FileProvider with the stored authority; older versions use a
            // file URI.
            if (shareFile != null) {
              Uri url;
              type = "*/*";
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                url = FileProvider.getUriForFile(context, authority, shareFile);
              } else {
                url = Uri.fromFile(shareFile);
              }
              intent.putExtra(Intent.EXTRA_STREAM, url);
            }
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Restricting the intent to the target package sends it straight to that app, with no
            // chooser.
            intent.setPackage(selectedTarget.getPackageName());
            // Any failure, such as the app not resolving the intent, is logged, and the sheet
            // still closes below.
            startActivityForResult(intent, 11);
          } catch (Exception e) {
            Log.e(ShareSheet.class.getSimpleName(), e.getMessage() + " ");
          }
        }
        dismiss();
      }
    }


  }

}
