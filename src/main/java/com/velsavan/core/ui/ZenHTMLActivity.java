/*
 * Opens a WebView activity for an asset page or a URL and connects the page to native code.
 * showHTMLDialog keeps the listener in a static field and starts the activity with the path in the
 * Intent. onCreate loads the page, posts the show event and keeps a weak reference, so
 * closeHTMLDialog can finish the dialog from outside. The page's script calls the Bridge: its
 * results go to the stored listener, and its only-once flag is saved in SharedPreferences under
 * the path, which showHTMLDialog checks before it shows a page.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenEvents;
import com.velsavan.core.ZenHTMLListener;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

/**
 * Shows an asset page or a URL in a WebView dialog. The page's script reports keys through the
 * "ZenHTML" bridge: ZenHTML.onResult(key) reaches the listener with this activity, and
 * ZenHTML.setShowOnlyOnce() puts the page in only-once mode, which is remembered across launches.
 */
public class ZenHTMLActivity extends Activity {
    private static final String TAG = "ZEN:";
    private static final String PREFS = "zen_html_dialog";
    private static final String EXTRA_PATH = "htmlPath";
    private static final String EXTRA_LOCAL = "isLocalFile";

    /**
     * The listener cannot travel in the Intent, so the last one passed is kept here.
     */
    private static ZenHTMLListener sListener;
    /**
     * Weak, so a finished dialog can still be garbage collected; closeHTMLDialog does nothing once
     * the reference is cleared or collected.
     */
    private static WeakReference<ZenHTMLActivity> sCurrent = new WeakReference<>(null);

    private String htmlPath;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Callable from any thread.
     * @return false when the dialog is not shown: no activity or path, or an only-once page that
     * was already shown
     */
    public static boolean showHTMLDialog(Activity activity, boolean isLocalFile, String fileNameOrUrl, ZenHTMLListener listener) {
        if (activity == null || TextUtils.isEmpty(fileNameOrUrl)) {
            LogTool.e(TAG, "showHTMLDialog failed, invalid activity or path.");
            return false;
        }
        // Checked with the same string that setShowOnlyOnce uses as its key, so a URL and an asset
        // name are remembered separately.
        if (isHTMLDialogShownInOnlyOnceMode(activity, fileNameOrUrl)) {
            LogTool.i(TAG, "showHTMLDialog skipped, %s was shown in only-once mode.", fileNameOrUrl);
            return false;
        }
        sListener = listener;
        Intent intent = new Intent(activity, ZenHTMLActivity.class);
        intent.putExtra(EXTRA_PATH, fileNameOrUrl);
        intent.putExtra(EXTRA_LOCAL, isLocalFile);
        // The start is posted to the UI thread, so this method returns true before the activity
        // exists.
        activity.runOnUiThread(() -> activity.startActivity(intent));
        return true;
    }

    public static boolean isHTMLDialogShownInOnlyOnceMode(Activity activity, String url) {
        // Without an activity, ZenApp's application is used as the context; a null context or URL
        // answers false.
        Context context = activity != null ? activity : ZenApp.INSTANCE.getApplication();
        return context != null && url != null && getPrefs(context).getBoolean(url, false);
    }

    public static void closeHTMLDialog() {
        ZenHTMLActivity current = sCurrent.get();
        if (current != null) {
            current.runOnUiThread(current::finish);
        }
    }

    /**
     * Forgets every page shown in only-once mode.
     */
    public static void clearHTMLDialogStorage(Activity activity) {
        if (activity != null) {
            // commit writes synchronously, so the cleared flags are on disk when this method
            // returns.
            getPrefs(activity).edit().clear().commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        htmlPath = getIntent().getStringExtra(EXTRA_PATH);
        // Set before the page loads so closeHTMLDialog can reach this instance; a dialog opened
        // later replaces it.
        sCurrent = new WeakReference<>(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "ZenHTML");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (sListener != null) {
                    sListener.onLoadFinish(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors count as a load failure; a failed image or script inside
                // the page is ignored.
                if (request.isForMainFrame() && sListener != null) {
                    sListener.onFailure(String.valueOf(error.getDescription()));
                }
            }

            /**
             * Links open in ZenWebViewActivity, and the dialog stays.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                EventBus.getDefault().post(new ZenEvents.OnHTMLDialogLinkViewed(htmlPath, url));
                startActivity(new Intent(ZenHTMLActivity.this, ZenWebViewActivity.class).putExtra("url", url));
                // Returning true cancels the WebView's own navigation.
                return true;
            }
        });
        setContentView(webView);

        // When the extra is missing, the default of true treats the path as an asset file name.
        boolean isLocalFile = getIntent().getBooleanExtra(EXTRA_LOCAL, true);
        webView.loadUrl(isLocalFile ? "file:///android_asset/" + htmlPath : htmlPath);
        EventBus.getDefault().post(new ZenEvents.OnHTMLDialogShow(htmlPath));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if no newer dialog has replaced it.
        if (sCurrent.get() == this) {
            sCurrent.clear();
        }
        EventBus.getDefault().post(new ZenEvents.OnHTMLDialogClose(htmlPath));
    }

    /**
     * Called by the page's script on the WebView's bridge thread.
     */
    class Bridge {
        @JavascriptInterface
        public void onResult(String key) {
            // Moves work to the UI thread, so the event post and the listener call both run there,
            // as ZenHTMLListener expects.
            runOnUiThread(() -> {
                EventBus.getDefault().post(new ZenEvents.OnHTMLDialogAction(htmlPath, key));
                if (sListener != null) {
                    sListener.onHTMLResult(key, ZenHTMLActivity.this);
                }
            });
        }

        @JavascriptInterface
        public void setShowOnlyOnce() {
            // The flag is stored under this dialog's path, which is the key that
            // isHTMLDialogShownInOnlyOnceMode reads.
            getPrefs(ZenHTMLActivity.this).edit().putBoolean(htmlPath, true).commit();
        }
    }
}
