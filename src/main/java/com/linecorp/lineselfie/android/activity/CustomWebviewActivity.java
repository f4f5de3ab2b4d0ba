/*
 * Hosts a WebView screen that loads the URL passed in the launching Intent, showing the page
 * title, favicon, a progress bar, back/forward/refresh/share controls and an error panel. The
 * static loadUrl helpers build that Intent; onCreate reads it, finds the views, builds a
 * FullscreenableChromeClient and starts the load. A WebViewClient sends each navigated URL to
 * SchemeDispatcher (and then finishes), to UrlHandler, or back to the WebView, and keeps the
 * back/forward buttons in step with history. In video mode, page video moves into a separate
 * full-screen container in landscape, and the back key leaves that view before walking history.
 * Lifecycle callbacks pause and resume the WebView under a lock and tear it down in onDestroy.
 */
package com.linecorp.lineselfie.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.core.scheme.SchemeDispatcher;
import com.linecorp.selfiecon.core.scheme.SchemeType;
import com.linecorp.selfiecon.utils.CustomToastHelper;
import com.linecorp.selfiecon.utils.concurrent.HandyExecutor;
import com.linecorp.lineselfie.android.helper.utils.UrlHandler;
import com.linecorp.lineselfie.android.sound.NoPlayBgm;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;

@NoPlayBgm
public class CustomWebviewActivity extends Activity {
    private static final LogObject LOG = new LogObject("CustomWebview");

    /**
     * Intent extra keys read in onCreate; a missing PARAM_IS_VIDEO reads as false.
     */
    static final String PARAM_URL = "url";
    static final String PARAM_IS_VIDEO = "is_video";

    /**
     * Loaded into the WebView during release so it stops showing the last page before being
     * destroyed.
     */
    private static final String BLANK_URL = "about:blank";

    private String initUrl;

    /**
     * Video mode switch. It controls the context menu, the software layer, multi-window settings,
     * whether UrlHandler is tried, and whether a result is set on back.
     */
    private boolean isEnableInAppVideoPlay;
    private TextView titleTv;
    private View errorView;
    private ImageView faviconIv;
    private FullscreenableChromeClient webChromeClient;
    private WebView webView;
    private LinearLayout normalWebviewContainer;
    private LinearLayout fullScreenVideoviewContainer;

    private View backwardBtn;
    private View forwardBtn;
    private ProgressBar progressBar;

    private UrlHandler urlHandler = new UrlHandler(this);
    /**
     * Guarded by sync so pause and resume each run at most once per transition. It starts false,
     * so the first onResume after onCreate calls nothing on the WebView.
     */
    private boolean isPaused = false;
    private Object sync = new Object();

    /**
     * Set by onPageFinished and never reset in this class, so once any page finishes it stays true
     * and decides RESULT_OK in setFinishIntentResultValue.
     */
    private boolean isPageLoadFinished;

    /**
     * Omits PARAM_IS_VIDEO, so the screen opens in non-video mode.
     */
    public static void loadUrl(Activity owner, String url) {
        Intent intent = new Intent(owner, CustomWebviewActivity.class);
        intent.putExtra(PARAM_URL, url);
        owner.startActivity(intent);
    }

    public static void loadUrl(Activity owner, String url, boolean isVideo) {
        Intent intent = new Intent(owner, CustomWebviewActivity.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_IS_VIDEO, isVideo);
        owner.startActivity(intent);
    }

    /**
     * The caller gets RESULT_OK back only in video mode and only if a page finished before the
     * user pressed back (see setFinishIntentResultValue).
     */
    public static void loadUrlOnActivityResult(Activity owner, String url, boolean isVideo, int requestCode) {
        Intent intent = new Intent(owner, CustomWebviewActivity.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_IS_VIDEO, isVideo);
        owner.startActivityForResult(intent, requestCode);
    }

    /**
     * Shared by all instances so the icon database is opened at most once per process. Opening
     * happens only on API 18 and lower, but the flag is set on every API so later screens skip the
     * check.
     */
    static volatile boolean webIconDatabaseInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_webview);

        // Runs on HandyExecutor rather than inline, so the icon database open is kept off the
        // onCreate path.
        HandyExecutor.execute(new Runnable() {
            public void run() {
                if (!webIconDatabaseInited) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
                    }
                    webIconDatabaseInited = true;
                }
            }
        });

        initUrl = getIntent().getStringExtra(PARAM_URL);
        isEnableInAppVideoPlay = getIntent().getBooleanExtra(PARAM_IS_VIDEO, false);

        // findView must run before findWebView, because the chrome and web clients created there
        // write to the title, favicon, progress and button views.
        findView();
        findWebView();

        // Only in non-video mode; onDestroy unregisters under the same condition so the two stay
        // paired.
        if (!isEnableInAppVideoPlay) {
            registerForContextMenu(webView);
        }
    }

    private void findView() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        errorView = findViewById(R.id.error_layout);
        faviconIv = (ImageView) findViewById(R.id.favicon_iv);
        // The error panel starts hidden; onReceivedError shows it and reload() hides it again.
        errorView.setVisibility(View.GONE);

        forwardBtn = findViewById(R.id.forward_btn);
        backwardBtn = findViewById(R.id.backward_btn);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        Button btn = (Button) findViewById(R.id.refresh_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * Builds the chrome client around the two containers, installs both clients and the settings,
     * and only then starts loading initUrl, so the first callbacks already reach the listeners.
     */
    private void findWebView() {
        normalWebviewContainer = (LinearLayout) findViewById(R.id.non_video_webview_container);
        normalWebviewContainer.setVisibility(View.VISIBLE);
        fullScreenVideoviewContainer = (LinearLayout) findViewById(R.id.fullscreen_videoview_container);
        fullScreenVideoviewContainer.setVisibility(View.GONE);

        webChromeClient = new FullscreenableChromeClient(this, normalWebviewContainer, fullScreenVideoviewContainer) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar once progress reaches the bar's max. With a max of 100, progress
                // 40 shows the bar at 40 and progress 100 hides it.
                if (newProgress >= progressBar.getMax()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                faviconIv.setImageBitmap(icon);
                faviconIv.setVisibility(View.VISIBLE);
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleTv.setText(title);
                super.onReceivedTitle(view, title);
            }
        };

        webView = (WebView) findViewById(R.id.webview);
        webView.setLongClickable(true);
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(webChromeClient);

        WebSettings ws = webView.getSettings();
        setWebViewSetting(ws);

        // Outside video mode the WebView is drawn on a software layer from API 11 on; video mode
        // keeps the default layer type.
        if (!isEnableInAppVideoPlay && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(initUrl);
    }

    /**
     * Appends HandyHttpClientImpl.userAgent to the WebView's own agent string after a space,
     * asserting first that it is set, then turns on wide viewport, overview loading, pinch zoom,
     * JavaScript and DOM storage.
     */
    @SuppressLint("NewApi")
    private void setWebViewSetting(WebSettings ws) {
        String original = ws.getUserAgentString();
        AssertException.assertNotNull(HandyHttpClientImpl.userAgent);
        ws.setUserAgentString(original + " " + HandyHttpClientImpl.userAgent);
        ws.setNeedInitialFocus(false);
        ws.setLoadWithOverviewMode(true);
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // Pages may open windows only in video mode; otherwise both window settings are turned
        // off.
        if (isEnableInAppVideoPlay) {
            ws.setSupportMultipleWindows(true);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
        } else {
            ws.setSupportMultipleWindows(false);
            ws.setJavaScriptCanOpenWindowsAutomatically(false);
        }

        // Below API 8 plugins are switched on with the older boolean call; from API 8 they load on
        // demand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            ws.setPluginsEnabled(true);
        } else {
            ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        // From API 11 the on-screen zoom buttons are hidden while pinch zoom stays on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ws.setDisplayZoomControls(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeWebView();
        resumeVideoView();
    }

    /**
     * pauseVideoView(false) pauses playback and also leaves the full-screen custom view, so the
     * activity comes back showing the normal page.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseWebView();
        pauseVideoView(false);
    }

    /**
     * Order matters: the context menu is unregistered and playback stopped while webView and
     * webChromeClient still exist, because releaseWebView sets both to null and later calls that
     * test for null then do nothing. pauseWebView is a no-op here if onPause already paused.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isEnableInAppVideoPlay) {
            unregisterForContextMenu(webView);
        }
        pauseWebView();
        pauseVideoView(true);
        releaseWebView();
    }

    /**
     * The result must be set before super finishes the activity, or the caller would not receive
     * it.
     */
    @Override
    public void onBackPressed() {
        setFinishIntentResultValue();
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    private void resumeWebView() {
        synchronized (sync) {
            if (isPaused) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webView.onResume();
                } else {
                    toggleWebViewState(true);
                }
                isPaused = false;
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean pauseWebView() {
        boolean paused = false;
        synchronized (sync) {
            if (!isPaused) {
                try {
                    webView.stopLoading();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webView.onPause();
                    } else {
                        toggleWebViewState(false);
                    }
                    isPaused = true;
                    paused = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return paused;
    }

    /**
     * Clears history, form data and cache, blanks the page, detaches the view from its parent,
     * then releases the chrome client and destroys the WebView. Exceptions are logged, not
     * rethrown.
     */
    private void releaseWebView() {
        if (webView != null) {
            try {
                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(true);
                webView.loadUrl(BLANK_URL);

                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.removeAllViews();

                // Additional cleanup
                webChromeClient.release();
                webChromeClient = null;
                webView.destroy();
                webView = null;

                LOG.debug("== releaseWebView");
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    /**
     * Pauses any playing video, stops playback entirely when stop is true, and leaves the
     * full-screen view. It returns true only if all those calls complete without an exception.
     */
    private boolean pauseVideoView(boolean stop) {
        boolean paused = false;
        if (webChromeClient != null) {
            try {
                webChromeClient.pauseVideoView();
                if (stop) {
                    webChromeClient.releaseVideoView();
                }
                webChromeClient.onHideCustomView();
                webChromeClient.onCloseWindow(webView);
                paused = true;
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
        return paused;
    }

    /**
     * Does nothing after releaseWebView, because webChromeClient is null by then.
     */
    private void resumeVideoView() {
        if (webChromeClient != null) {
            try {
                webChromeClient.resumeVideoView(webView);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    /**
     * Sets a result only in video mode: RESULT_OK if a page has finished loading, otherwise
     * RESULT_CANCELED. Other exits, such as the finish() in shouldOverrideUrlLoading, don't go
     * through here.
     */
    private void setFinishIntentResultValue() {
        if (isEnableInAppVideoPlay) {
            if (isPageLoadFinished) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    // WebView.onPause/onResume are not public before API 11, so they are called via reflection
    private void toggleWebViewState(boolean resume) {
        // A missing method or a failed call is logged and otherwise ignored.
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod(resume ? "onResume" : "onPause")
                        .invoke(webView);
            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            webView.clearHistory();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onClickRefreshBtn(View v) {
        reload();
    }

    /**
     * Reloads the current page and puts the WebView back in place of the error panel that
     * onReceivedError put up.
     */
    private void reload() {
        if (webView != null) {
            webView.reload();
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Shares the current URL as text and the page title as the subject through a chooser. If no
     * activity can handle it, the failure is only logged.
     */
    public void onClickShareBtn(View v) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
        send.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        try {
            startActivity(Intent.createChooser(send, getString(R.string.share_title)));
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * The history check here means goBack's onBackPressed branch is never taken from the button;
     * with history available, goBack still leaves full-screen video first.
     */
    public void onClickBackwardBtn(View v) {
        if (webView.canGoBack()) {
            goBack();
        }
    }

    /**
     * Priority is full-screen video, then page history, then leaving the screen. onBackPressed
     * sets the result before finishing.
     */
    private void goBack() {
        if (webView != null) {
            if (webChromeClient.isFullScreenMode()) {
                LOG.debug("goBack - pause to play");
                pauseVideoView(false);
            } else if (webView.canGoBack()) {
                LOG.debug("goBack - on web history");
                webView.goBack();
                refreshBtn();
            } else {
                LOG.debug("goBack - onBackPressed");
                onBackPressed();
            }
        }
    }

    public void onClickForwardBtn(View v) {
        if (webView.canGoForward()) {
            webView.goForward();
            refreshBtn();
        }
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the URL itself.
                boolean result = true;
                LOG.debug("== shouldOverrideUrlLoading :" + url);
                Uri uri = Uri.parse(url);
                SchemeType schemeType = SchemeType.findSchemeType(uri);
                // Any scheme type other than NEED_TO_UPGRADE is handed to SchemeDispatcher, and
                // this screen then finishes.
                if (schemeType != SchemeType.NEED_TO_UPGRADE) {
                    SchemeDispatcher.getInstance().process(CustomWebviewActivity.this, schemeType, uri, false);
                    finish();
                } else if (isEnableInAppVideoPlay || !urlHandler.startActivityForUrl(url)) {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LOG.debug("== onPageStarted :" + url);
                // The previous page's favicon is hidden until onReceivedIcon supplies the new one.
                if (faviconIv != null) {
                    faviconIv.setVisibility(View.GONE);
                }
                refreshBtn();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LOG.debug("== onReceivedError / desc:" + description + " at " + failingUrl);

                // Swaps the page for the error panel and shows a network error toast; the refresh
                // button undoes the swap via reload().
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }

                if (errorView != null) {
                    errorView.setVisibility(View.VISIBLE);
                }
                CustomToastHelper.showNotifyToast(R.string.network_error);
                refreshBtn();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LOG.debug("== onPageFinished :" + url);
                isPageLoadFinished = true;
                refreshBtn();
            }
        };
    }

    /**
     * Enables back and forward to match the WebView's history. It runs on page start, finish and
     * error and after each button navigation.
     */
    protected void refreshBtn() {
        if (webView != null) {
            forwardBtn.setEnabled(webView.canGoForward());
            backwardBtn.setEnabled(webView.canGoBack());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed while the WebView exists, so the choice between video,
        // history and exit stays in goBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves HTML5 custom views (full-screen video) out of the normal web container into a second
     * container, forces landscape and full-screen window flags, and restores everything on hide.
     * On pre-Honeycomb devices it also tracks the inner VideoView and MediaPlayer through the
     * listener interfaces.
     */
    public static class FullscreenableChromeClient extends WebChromeClient
            implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        private static final FrameLayout.LayoutParams COVER_SCREEN_FRAME_PARAMS = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        /**
         * Cleared by release(); onShowCustomView, onHideCustomView and toggledFullscreen all
         * dereference it.
         */
        protected Activity activity = null;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private LinearLayout webContentView;
        private LinearLayout videoContentView;
        private MediaPlayer mediaPlay;
        private View customView;
        private VideoView videoView;

        public FullscreenableChromeClient(Activity activity, LinearLayout normalWebview, LinearLayout fullscreenVideoView) {
            this.activity = activity;
            this.webContentView = normalWebview;
            this.videoContentView = fullscreenVideoView;
        }

        /**
         * Only drops the activity reference; the containers and any video fields keep their
         * values.
         */
        public void release() {
            activity = null;
        }

        public void pauseVideoView() {
            if (videoView != null && videoView.canPause() && videoView.isPlaying()) {
                videoView.pause();
            }
        }

        public void releaseVideoView() {
            if (videoView != null) {
                videoView.stopPlayback();
            }
        }

        /**
         * If a callback is still stored, the custom view is shown again through the two-argument
         * onShowCustomView with the WebView passed as the view. Then any tracked VideoView is
         * started, or resumed if start throws IllegalStateException.
         */
        public void resumeVideoView(WebView webview) {
            if (customViewCallback != null) {
                onShowCustomView(webview, customViewCallback);
            }
            if (videoView != null) {
                try {
                    videoView.start();
                } catch (IllegalStateException e) {
                    videoView.resume();
                }
            }
        }

        /**
         * Returns true when the video container is visible and both a custom view and a callback
         * are held. Otherwise it returns true only when a MediaPlayer is held and playing; for
         * example, a hidden container with no player gives false.
         */
        public boolean isFullScreenMode() {
            boolean result = true;
            if (videoContentView == null || videoContentView.getVisibility() != View.VISIBLE || customView == null
                    || customViewCallback == null) {
                if (mediaPlay == null) {
                    result = false;
                } else if (!mediaPlay.isPlaying()) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            LOG.debug("onPrepared - MediaPlayer:" + mp);
            this.mediaPlay = mp;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int progress) {
            LOG.debug("onBufferingUpdate - MediaPlayer:" + mp + "/progress:" + progress);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LOG.debug("onError - MediaPlayer:" + mp + "/what:" + what + "/extra:" + extra);
            // Returning false means the error is not handled here, so the VideoView's own error
            // path runs.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            LOG.debug("onCompletion - MediaPlayer:" + mp);
            pauseVideoView();
            onHideCustomView();
        }

        @Override
        public void onShowCustomView(View customview, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            LOG.debug("onShowCustomView - called > customview:" + customview + "/requestedOrientation:" + requestedOrientation);
            // On API 11 and up, a second show request while a custom view is already held is
            // refused at once by telling its callback the view is hidden, and super is skipped.
            // Below API 11 this method only calls super.
            if (Build.VERSION.SDK_INT >= 11) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                this.customView = customview;
                this.customViewCallback = callback;

                webContentView.setVisibility(View.GONE);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                customview.setLayoutParams(COVER_SCREEN_FRAME_PARAMS);
                videoContentView.addView(customview, COVER_SCREEN_FRAME_PARAMS);
                videoContentView.setVisibility(View.VISIBLE);
                videoContentView.bringToFront();
                toggledFullscreen(true);
            }
            super.onShowCustomView(customview, requestedOrientation, callback);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onShowCustomView(View customview, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(customview, callback);
            LOG.debug("onShowCustomView - called > customview:" + customview);

            this.customView = customview;
            this.customViewCallback = callback;

            // Below API 11 the VideoView is found as the focused child of the FrameLayout, and
            // this client is registered as its listener so that completion hides the view and
            // preparation records the player.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && customview instanceof FrameLayout) {
                final FrameLayout frame = (FrameLayout) customview;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnPreparedListener(this);
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    videoView = video;
                }
            }

            webContentView.setVisibility(View.GONE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            videoContentView.addView(customview, COVER_SCREEN_FRAME_PARAMS);
            videoContentView.setVisibility(View.VISIBLE);
            videoContentView.bringToFront();
            toggledFullscreen(true);

            // Only set on the pre-Honeycomb path; there the video starts as soon as it is shown.
            if (videoView != null) {
                videoView.start();
            }
        }

        @Override
        public void onHideCustomView() {
            LOG.debug("onHideCustomView");
            if (customView != null) {
                toggledFullscreen(false);

                videoContentView.setVisibility(View.GONE);
                videoContentView.removeView(customView);
                // Callbacks whose class name contains ".chromium." are not notified; every other
                // callback is told the view is hidden.
                if (customViewCallback != null
                        && !customViewCallback.getClass().getName().contains(".chromium.")) {
                    customViewCallback.onCustomViewHidden();
                }
                customViewCallback = null;
                customView = null;
                mediaPlay = null;

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                webContentView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Adds or removes the full-screen and keep-screen-on flags with bitwise OR and AND-NOT, so
         * other window flags are kept. From API 14 it also dims the system bars on entry and
         * resets them on exit.
         */
        public void toggledFullscreen(boolean fullscreen) {
            Window window = activity.getWindow();
            if (fullscreen) {
                @SuppressWarnings("deprecation")
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(attrs);
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            } else {
                @SuppressWarnings("deprecation")
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(attrs);
                if (android.os.Build.VERSION.SDK_INT >= 14) {
                    window.getDecorView().setSystemUiVisibility(0);
                }
            }
        }
    }
}
