package com.pelleren.samsung.af.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelleren.samsung.af.R;
import com.pelleren.samsung.af.util.LogUtil;

/**
 * Runs a partner's web form for a redeem. The page that reaches "bzbs_return_url" ends it with
 * RESULT_OK and the query part of that URL in the extra "bzbs_return_url"; "bzbs_cancel_url" or
 * Back ends it with RESULT_CANCELED.
 */
public class WebViewCustomInputActivity extends FragmentActivity {

    private final String TAG = WebViewCustomInputActivity.class.getName();
    private static final String RETURN_URL = "bzbs_return_url";
    private static final String CANCEL_URL = "bzbs_cancel_url";

    private WebView gWebView;
    // set once a result is given, so a second callback for the same URL does nothing
    private boolean gIsDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_view_custom_input);

        gWebView = (WebView) findViewById(R.id.webView);

        WebSettings settings = gWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        gWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!checkUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        String url = getIntent().getStringExtra("url");
        LogUtil.LogI(TAG, "url=" + url);
        if (url != null && !url.equals("")) {
            gWebView.loadUrl(url);
        }
    }

    /**
     * Only the part before '?' is matched, because the first page's own query carries both
     * markers as its return and cancel parameters. Returns true when the URL ended the screen.
     */
    private boolean checkUrl(String url) {
        if (url == null || gIsDone) {
            return gIsDone;
        }
        String target = url;
        int index = target.indexOf('?');
        if (index >= 0) {
            target = target.substring(0, index);
        }

        if (target.contains(RETURN_URL)) {
            gIsDone = true;
            String query = Uri.parse(url).getEncodedQuery();
            Intent data = new Intent();
            data.putExtra(RETURN_URL, query != null ? query : "");
            setResult(RESULT_OK, data);
            finish();
            return true;
        } else if (target.contains(CANCEL_URL)) {
            gIsDone = true;
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        gIsDone = true;
        setResult(RESULT_CANCELED);
        finish();
    }
}
