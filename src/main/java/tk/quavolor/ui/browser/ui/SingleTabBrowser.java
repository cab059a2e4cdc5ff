/*
 * Hosts a single WebView page in its own activity, with a toolbar showing the page title and
 * description, a progress bar, and an overflow popup to open, share or copy the link. onCreate
 * reads the URL and options from the launch intent, binds the views and configures the WebView
 * before loading. Each page start cancels the previous MetaFetchTask and fetches the page again
 * with Jsoup to read its Open Graph title and meta description. The result is posted through
 * messageHandler to update the toolbar. Links that leave the start host can be handed to an
 * external viewer, and the back key walks WebView history before closing.
 */
package tk.quavolor.ui.browser.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.Locale;

import ai.alleno.covoid.R;
import app.ui.resources.StringResources;
import app.ui.confirm.SdkVersion;
import app.ui.feedback.PopupWindowFactory;
import app.ui.feedback.SnackbarHelper;
import app.ui.feedback.StatusListener;
import share.sheet.ShareSheet;

public class SingleTabBrowser extends AppCompatActivity {
  private WebView webView;
  /**
   * title, description, shareSubject and copiedMessage come from intent extras, with fallbacks in
   * onCreate. currentUrl is updated on each finished page and reported to actionListener.
   */
  private String title, url, description, shareSubject, copiedMessage, currentUrl;
  private TextView titleView, subtitleView;
  private ProgressBar progressBar;
  private PopupWindow popup;
  private MetaFetchTask metaTask;
  /**
   * shouldOverrideUrlLoading reads this at call time, so the value set from the intent in onCreate
   * after setupWebView still applies.
   */
  private boolean openExternally = true;
  private boolean builtInZoom = true;
  private boolean displayZoom;
  private boolean verticalScroll;
  private boolean horizontalScroll;
  private boolean geolocation;
  private boolean multiWindow = true;
  private boolean incognito;
  /**
   * Static, so every instance shares one listener. It receives an action code and the current URL:
   * 1 from the copy row, 2 from the open row and 3 from the share row.
   */
  public static StatusListener actionListener;

  /**
   * Bound to the main looper, so it can update the toolbar views. A missing title or description
   * falls back to the start url, not to currentUrl.
   */
  Handler messageHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = msg.getData();
      if (bundle.getString("intentTitle") != null) {
        titleView.setText(bundle.getString("intentTitle"));
      } else {
        titleView.setText(url);
      }


      if (bundle.getString("intentDesc") != null) {
        subtitleView.setText(bundle.getString("intentDesc"));

      } else {
        subtitleView.setText(url);
      }

    }
  };

  /**
   * point is the overflow button's screen position, which PopupWindowFactory uses to place the
   * popup. Each row dismisses the popup before acting.
   */
  private void showPopup(Point point) {

    LayoutInflater inflater = (LayoutInflater) this
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = inflater.inflate(R.layout.library_popup_browser, null);
    PopupWindowFactory popupFactory = new PopupWindowFactory();
    popup = popupFactory.showPopup(popupView, this, point);

    popupView.findViewById(R.id.id_linear_open).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popup.dismiss();
        shareLink();
        if (actionListener != null) {
          actionListener.onStatus(2, currentUrl);
        }
      }
    });

    popupView.findViewById(R.id.id_linear_share_link).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popup.dismiss();
        ShareSheet sheet = new ShareSheet();
        sheet.withContext(SingleTabBrowser.this);
        // Shares description, which falls back to the start url when no description extra was
        // given.
        sheet.shareWith(getSupportFragmentManager(), description, shareSubject);
        if (actionListener != null) {
          actionListener.onStatus(3, currentUrl);
        }
      }
    });

    popupView.findViewById(R.id.id_linear_copy_link).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popup.dismiss();
        copyLink();
        if (actionListener != null) {
          actionListener.onStatus(1, currentUrl);
        }

      }
    });

  }

  private void copyLink() {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Copies the start url, not currentUrl, labelled with title. The toast appears only when the
    // clipboard service was obtained.
    ClipData clip = ClipData.newPlainText(title, url);
    if (clipboard != null) {
      clipboard.setPrimaryClip(clip);
      Toast.makeText(this, copiedMessage, Toast.LENGTH_SHORT).show();
    }
  }

  private void setupWebView() {
    webView = findViewById(R.id.id_web_view);

    if (SdkVersion.hasJsInterface()) {
      webView.addJavascriptInterface(new ToastJsInterface(this), "Android");
    }
    WebSettings webSettings = webView.getSettings();
    // These incognito settings run before the shared settings below, so the display zoom value set
    // here is then overwritten by displayZoom.
    if (incognito) {
      if (SdkVersion.supportsSafeBrowsing()) {
        webSettings.setSafeBrowsingEnabled(true);
      }
      webSettings.setAppCacheEnabled(true);
      webSettings.setDomStorageEnabled(true);
      webSettings.setDisplayZoomControls(false);
    }
    webSettings.setGeolocationEnabled(geolocation);
    // JavaScript runs only outside incognito mode.
    webSettings.setJavaScriptEnabled(!incognito);
    webSettings.setSupportMultipleWindows(multiWindow);
    webSettings.setBuiltInZoomControls(builtInZoom);
    webSettings.setDisplayZoomControls(displayZoom);
    webView.setVerticalScrollBarEnabled(verticalScroll);
    webView.setHorizontalScrollBarEnabled(horizontalScroll);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // From 31 to 84 the page is hidden behind a determinate bar, and above 85 it is shown
        // again. Exactly 85, and anything up to 30, only switch the bar to indeterminate and leave
        // visibility unchanged. For example, 50 hides the page and 90 shows it.
        if (newProgress > 30 && newProgress < 85) {
          webView.setVisibility(View.GONE);
          progressBar.setIndeterminate(false);
          progressBar.setProgress(newProgress);
        } else if (newProgress > 85) {
          progressBar.setIndeterminate(false);
          progressBar.setProgress(newProgress);
          webView.setVisibility(View.VISIBLE);
        } else {
          progressBar.setIndeterminate(true);
        }
      }
    });
    // Parsed once from the start url; its host bounds in-view navigation for the rest of the
    // session.
    final Uri startUri = Uri.parse(url);
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        // The url parameter shadows the field, so currentUrl tracks the loaded page while url
        // keeps the start address.
        currentUrl = url;

      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        titleView.setText(StringResources.library_string_loading);
        subtitleView.setText(url);
        progressBar.setVisibility(View.VISIBLE);
        // A cancelled AsyncTask skips onPostExecute, so a slow fetch for an earlier page cannot
        // overwrite the toolbar.
        if (metaTask != null) {
          metaTask.cancel(true);
        }
        metaTask = new MetaFetchTask();
        metaTask.execute(url);
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // renderer killed by the system: release the WebView and report the event as handled
        if (SdkVersion.supportsSafeBrowsing() && !detail.didCrash()) {
          // Once the WebView is removed and destroyed, the field is null, and the back handlers
          // check for that before touching it.
          if (webView != null) {
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            viewGroup.removeView(webView);
            webView.destroy();
            webView = null;
          }

          return true;
        }
        return false;
      }

      @Override
      public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // backToSafety(true) leaves the flagged page and sends a report. Where canBackToSafety is
        // false, the callback is not answered.
        if (SdkVersion.canBackToSafety()) {
          callback.backToSafety(true);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // With openExternally set, loading stays in this view only while the requested link's
        // host equals the start host or is a subdomain of it. Otherwise the link is handed to an
        // external ACTION_VIEW handler and loading here is stopped.
        if (openExternally && view.getUrl() != null) {
          // Reached only once the view has a current URL. While getUrl is null, loads stay here
          // through the outer else.
          if (startUri.getHost() != null && isSameOrSubdomain(request.getUrl().getHost(), startUri.getHost())) {
            return false;
          } else {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            startActivity(viewIntent);
            return true;
          }
        } else {
          return false;
        }
      }
    });

    if (SdkVersion.supportsSafeBrowsing()) {
      // With the flag set to true, the renderer's bound priority is dropped while the app is not
      // visible.
      webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
    }
    webView.loadUrl(url);
    titleView.setText(StringResources.library_string_loading);
    subtitleView.setText(url);

    findViewById(R.id.id_image_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SingleTabBrowser.this.onBackPressed();
      }
    });

  }

  /**
   * Compares case-insensitively with Locale.ROOT. For example, news.example.com matches
   * example.com by suffix, but badexample.com does not, because the suffix must begin with a dot.
   */
  private static boolean isSameOrSubdomain(String host, String baseHost) {
    if (host == null || baseHost == null) {
      return false;
    }
    String h = host.toLowerCase(Locale.ROOT);
    String b = baseHost.toLowerCase(Locale.ROOT);
    return h.equals(b) || h.endsWith("." + b);
  }

  private void setupOverflow() {
    findViewById(R.id.id_image_overflow).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getLocationOnScreen fills x, then y, of the button's top-left corner.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Point point = new Point();
        point.x = location[0];
        point.y = location[1];
        showPopup(point);
      }
    });

  }

  private void bindViews() {
    progressBar = findViewById(R.id.id_progress_bar);
    subtitleView = findViewById(R.id.id_text_sub_title);
    titleView = findViewById(R.id.id_text_title);
  }

  @SuppressLint("StaticFieldLeak")
  private class MetaFetchTask extends AsyncTask<String, Void, String> {
    /**
     * Both stay null until fetchMeta sets them. A page without a description tag leaves
     * metaDescription null, so the handler shows url.
     */
    String metaTitle, metaDescription = null;

    /**
     * Returns a non-null marker on success and null on an IOException, and onPostExecute posts a
     * message only for the non-null case. The og:title tag is preferred over the document title.
     */
    private String fetchMeta(String url) {
      try {
        // Downloads the page again over the network on this background thread, separately from the
        // WebView's own load.
        Document doc = Jsoup.connect(url).get();
        Elements elTitle = doc.select("meta[property=og:title]");
        if (!elTitle.isEmpty()) {
          metaTitle = elTitle.attr("content");
        } else {
          metaTitle = doc.title();
        }
        Elements element = doc.select("meta[name=description]");
        if (!element.isEmpty())
          metaDescription = element.attr("content");
        return "S";
      } catch (IOException e) {
        Log.e("Page-Viewer", String.valueOf(e.getMessage()));
      }
      return null;
    }

    @Override
    protected String doInBackground(String... strings) {
      return fetchMeta(strings[0]);
    }

    @Override
    protected void onPostExecute(String s) {
      super.onPostExecute(s);
      if (s != null) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("intentTitle", metaTitle);
        bundle.putString("intentDesc", metaDescription);
        message.setData(bundle);
        messageHandler.sendMessage(message);
      }
    }
  }

  /**
   * Opens the start url through a chooser of viewing apps, or shows a snackbar when no app can
   * handle it.
   */
  public void shareLink() {
    Uri uri = Uri.parse(url);
    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
    Intent chooserIntent = Intent.createChooser(viewIntent,
        "Share to");

    if (viewIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(chooserIntent);
    } else {
      SnackbarHelper.getInstance().showMessage(this, "Sorry! Browser not Found");
    }
  }

  /**
   * Stores url on this instance and sends the other fields as extras; on a fresh instance they
   * hold their defaults, so openExternally is sent as true. Nothing starts when url is null.
   */
  public void launch(Context context, String url) {
    this.url = url;
    if (url != null) {
      Intent intent = new Intent(context, SingleTabBrowser.class);
      context.startActivity(intent
          .putExtra("intentTitle", title)
          .putExtra("intentToastCopied", copiedMessage)
          .putExtra("intentSubject", shareSubject)
          .putExtra("intentDesc", description)
          .putExtra("intentBoundHost", openExternally)
          .putExtra("intentUrl", url));
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes the popup, then steps through page history, and only after that stops the
    // fetch, clears cache and history, and closes the activity.
    if ((popup != null) && popup.isShowing()) {
      popup.dismiss();
    } else if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      if (metaTask != null) {
        metaTask.cancel(true);
      }
      if (webView != null) {
        webView.clearCache(true);
        webView.clearHistory();
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.library_single_page_browser);
    Intent intent = getIntent();
    // url must be read before setupWebView, which parses and loads it.
    url = intent.getStringExtra("intentUrl");
    bindViews();
    setupWebView();
    setupOverflow();

    description = intent.getStringExtra("intentDesc");
    copiedMessage = intent.getStringExtra("intentToastCopied");
    title = intent.getStringExtra("intentTitle");
    shareSubject = intent.getStringExtra("intentSubject");
    // Defaults to true when the extra is absent, matching the field's initial value.
    openExternally = intent.getBooleanExtra("intentBoundHost", true);

    // shareSubject is replaced only when there is no description. It takes the toolbar text unless
    // that text still starts with the loading string, in which case it becomes Url.
    if (description == null) {
      description = url;
      shareSubject = !titleView.getText().toString().startsWith(getString(StringResources.library_string_loading)) ? titleView.getText().toString() : "Url";
    }
    if (copiedMessage == null) {
      copiedMessage = "Copied to Clipboard";
    }
    if (title == null) {
      // For example, a toolbar title of News becomes URL-News, while a toolbar still showing the
      // loading text gives just URL.
      title = !titleView.getText().toString().startsWith(getString(StringResources.library_string_loading)) ? "URL-" + titleView.getText().toString() : "URL";
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the back key only when the page has history; otherwise default handling passes it
    // on to onBackPressed.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
        break;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  public class ToastJsInterface {
    Context context;

    ToastJsInterface(Context c) {
      context = c;
    }

    @JavascriptInterface
    public void showToast(String message) {
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
  }

}
