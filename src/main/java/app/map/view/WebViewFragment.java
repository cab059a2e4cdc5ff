/*
 * Shows one page in a WebView, picked by an int page type that newInstance stores in the fragment
 * arguments and onCreate reads back. Once the view exists, onViewCreated builds the loading
 * indicator and calls setupWebView, which configures the WebView, may expose JsBridge to page
 * scripts, installs a WebViewClient and loads the page. The client shows the progress indicator
 * while a page loads and opens links to other hosts through an ACTION_VIEW intent. It also passes
 * assessId values from page 0 to AssessmentRequester, and for page types 0 and 1 notifies the
 * ResultListener 300 ms after each page finishes. View lookups go through a cache that
 * onDestroyView clears, and onDestroy tears the WebView down.
 */
package app.map.view;

import ai.alleno.covoid.R;
import ai.alleno.covoid.utils.LoadingIndicator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.user.api.AssessmentRequester;
import core.fragment.BaseFragment;
import shared.common.core.listener.action.ActionType;
import shared.common.core.listener.result.ResultListener;
import app.ui.confirm.SdkVersion;

import java.util.HashMap;
import java.util.Objects;

public final class WebViewFragment extends BaseFragment {
    
    /**
     * Single holder of the factory method; the static newInstance below delegates to it.
     */
    public static final Companion Companion = new Companion();
    private WebView webView;
    private LoadingIndicator loader;
    /**
     * The chosen page, read from the "22" argument in onCreate; it stays 0 when no arguments were
     * set.
     */
    private int pageType;
    /**
     * Set only through setListener and not kept in the arguments, so a fragment the system
     * recreates has no listener and the delayed callback in onPageFinished then does nothing.
     */
    private ResultListener listener;
    /**
     * Maps view ids to views of the current view hierarchy; findCachedView creates it lazily.
     */
    private HashMap<Integer, View> viewCache;
    
    public static final class Companion {
        
        private Companion(){
        
        }
        
        /**
         * Stores pageType under the argument key "22", which onCreate reads back, and attaches the
         * listener directly to the new fragment object.
         */
        public final WebViewFragment newInstance(int pageType, ResultListener listener){
            
            final WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putInt("22", pageType);
            fragment.setArguments(args);
            fragment.setListener(listener);
            return fragment;
        }
    }

    /**
     * Static shortcut to Companion.newInstance with the same arguments.
     */
    public static WebViewFragment newInstance(int pageType, ResultListener listener) {
        return Companion.newInstance(pageType, listener);
    }

    public void setListener(ResultListener listener) {
        
        this.listener = listener;
    }
    
    /**
     * Handed to page JavaScript under the name "Android" in setupWebView, so a page can call
     * Android.showToast(text).
     */
    public static final class JsBridge {
        
        private Context context;
        
        public JsBridge(Context context) {
            
            this.context = context;
        }
        
        @JavascriptInterface
        public final void showToast(String message) {
            
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    public WebView getWebView(){
        
        return webView;
    }
    
    // Looks views up once and keeps them until the view cache is cleared
    public View findCachedView(int id){
        
        if(viewCache == null){
            viewCache = new HashMap<>();
        }
        
        View view = viewCache.get(id);
        // A miss stores null under the id, so an id that isn't found is searched again on the next
        // call.
        if(view == null){
            
            View root = getView();
            // Before onCreateView or after the view is destroyed there is no root, so null is
            // returned and nothing is cached.
            if(root == null){
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
    
    /**
     * Called from onDestroyView so that views of a destroyed hierarchy are not handed out after
     * the view is recreated.
     */
    @Override
    public void clearFindViewByIdCache(){
        
        if(viewCache != null){
            viewCache.clear();
        }
    }
    
    /**
     * Must run after the view exists, because it finds the WebView through getView();
     * onViewCreated calls it once per view.
     */
    public void setupWebView(){
        
        View root = getView();
        webView = root != null ? (WebView) root.findViewById(R.id.id_web_view) : null;
        
        // The bridge is added before any page loads, so scripts on the first page can already
        // reach it.
        if (SdkVersion.hasJsInterface()) {
            webView.addJavascriptInterface(new JsBridge(Objects.requireNonNull(getContext())), "Android");
        }
        
        // JavaScript and DOM storage are enabled for the pages loaded below, while zoom controls
        // and scroll bars are turned off.
        WebSettings webSettings = webView.getSettings();
        if (SdkVersion.supportsSafeBrowsing()) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorLayoutBackground));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    
        webView.setWebChromeClient(new WebChromeClient() {

            // Progress updates are ignored; onPageStarted and onPageFinished drive the loader
            // instead.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                
            }
        });
        
    
        // The page type picks the page to load
        String url = "";
        switch (pageType) {
            
            // Page types other than 0, 3 and 4, such as 1 and 2, fall through to this default
            // remote page.
            default:
    
                url = "https://covid-info.example/stats";
                break;
            
            case 4:

                url = "file:///android_asset/general_chat.html";
                break;

            case 3:
    
                url = "https://covid-info.example/awareness";
                break;
    
            case 0:
    
                url = "file:///android_asset/corona_chat.html";
        }

        // The host of this parsed address is the reference for shouldOverrideUrlLoading: a request
        // whose host doesn't start with it is sent outside the WebView.
        final Uri uri = Uri.parse(url);

        webView.setWebViewClient(new WebViewClient() {
    
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        
                final String url = request.getUrl().toString();
        
                // On page 0, links containing "assessId=" pass the text from the first "=" to the
                // last "&", or to the end without one, to AssessmentRequester and still load here.
                if(pageType == 0 && url != null && url.contains("assessId=")){
            
                    // For example, "...?assessId=42&lang=en" passes "42", and
                    // "...?assessId=42&a=1&b=2" passes "42&a=1" because the last "&" is used.
                    AssessmentRequester.Companion.getInstance().saveCovidRisk(url.substring(url.indexOf("=") + 1, url.contains("&") ? url.lastIndexOf("&") : url.length()));
                }else if(!Objects.requireNonNull(request.getUrl().getHost()).startsWith(Objects.requireNonNull(uri.getHost()))){
                
                    // The outside app receives the link, and returning true stops the WebView from
                    // loading it; every other request returns false and loads in place.
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    startActivity(browserIntent);
                    return true;
                }
        
                return false;
            }
    
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            
                if (loader != null) {
                    // The progress view sits inside id_progress_bar_parent in the fragment layout.
                    loader.showProgress(R.id.id_progress_bar_parent);
                }
            
                // The id_parent frame is visible while a page loads and hidden once it finishes,
                // while the fragment still has its view.
                FrameLayout parent = (FrameLayout) findCachedView(R.id.id_parent);
                if (parent != null) {
                    parent.setVisibility(View.VISIBLE);
                }
            }
    
            @Override
            public void onPageFinished(WebView view, String url) {
                
                super.onPageFinished(view, url);
                
                if(loader != null){
                    loader.hideProgress();
                }
                
                FrameLayout parent = (FrameLayout) findCachedView(R.id.id_parent);
                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }
    
                // Only page types 0 and 1 report back, and they do so after every finished load,
                // so each navigation sends the listener the page type with ACTION_EXPLORE again
                // after 300 ms.
                if(pageType == 0 || pageType == 1){
        
                    new Handler().postDelayed(new Runnable() {
            
                        @Override
                        public void run(){
                
                            if(listener != null){
                                
                                listener.onAction(pageType, ActionType.ACTION_EXPLORE);
                            }
                        }
                    }, 300);
                }
            }
            
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Only on versions where SdkVersion.supportsSafeBrowsing() holds and the renderer
                // was stopped rather than crashing is the WebView removed from its parent and
                // destroyed; returning true marks the event as handled, and false leaves the
                // platform's default handling.
                if (SdkVersion.supportsSafeBrowsing() && !detail.didCrash()) {
                    if (getWebView() != null) {
                        ((ViewGroup) view.getParent()).removeView(getWebView());
                        getWebView().destroy();
                    }
                    return true;
                }
                return false;
            }
        
            @Override
            public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType,
                                          SafeBrowsingResponse callback) {
                // backToSafety(true) reports the hit and leaves the unsafe page; this runs only
                // where SdkVersion.canBackToSafety() holds.
                if (SdkVersion.canBackToSafety()) {
                    callback.backToSafety(true);
                }
            }
    
        });
    
        if(SdkVersion.supportsSafeBrowsing()){
            // RENDERER_PRIORITY_BOUND ties the renderer's priority to the app's, and true lowers
            // it while the WebView isn't visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        
        // Loading comes last so the settings and both clients already apply to the first page.
        webView.loadUrl(url);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            
            // Falls back to 0 when the key is absent; without any arguments pageType also keeps
            // its default of 0.
            pageType = bundle.getInt("22", 0);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        
        return inflater.inflate(R.layout.frag_web_view, container, false);
    }

    @Override
    public void onDestroy(){
        
        super.onDestroy();
        
        // Each call is guarded because webView stays null if setupWebView never ran.
        // clearCache(true) also removes cached files on disk, and destroy releases the WebView.
        if(webView != null){
            
            webView.stopLoading();
        }
        
        if(webView != null){
            
            webView.clearCache(true);
        }
        
        if(webView != null){
            
            webView.clearHistory();
            webView.destroy();
        }
    }
    
    @Override
    public void onDestroyView(){
        
        super.onDestroyView();
        // Cached views belong to the hierarchy being destroyed, so they are dropped here.
        clearFindViewByIdCache();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        
        super.onViewCreated(view, savedInstanceState);
        // The loader is built before setupWebView starts the first load, because onPageStarted
        // calls loader.showProgress.
        loader = new LoadingIndicator(requireActivity(), requireView());
    
        setupWebView();
    }
}
