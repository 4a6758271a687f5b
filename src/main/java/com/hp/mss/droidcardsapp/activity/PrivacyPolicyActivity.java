/*
 * Shows the terms page bundled in the app's assets in a full-screen WebView and hands its custom
 * mail links to an email app. PrivacyPolicyWebClient sees each navigation: a link starting with
 * the cardsmailto: scheme is rewritten to mailto: and sent out as an ACTION_VIEW intent, while
 * every other link loads in the WebView as usual. WebView state saving is turned off, so no page
 * state is carried in the saved instance state and onCreate loads the asset page again.
 */
package com.hp.mss.droidcardsapp.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.hp.mss.droidcardsapp.R;

import java.util.Locale;

public class PrivacyPolicyActivity extends Activity
{
    private static final String TERMS_URL = "file:///android_asset/terms/terms.html";

    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        // Both flags off keep the WebView's state out of the activity's saved instance state.
        mWebView.setSaveEnabled(false);
        mWebView.setSaveFromParentEnabled(false);
        mWebView.setWebViewClient(new PrivacyPolicyWebClient());
        mWebView.loadUrl(TERMS_URL);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mWebView.stopLoading();
    }

    private static class PrivacyPolicyWebClient extends WebViewClient
    {
        private static final String STANDARD_MAIL_SCHEME = "mailto:";
        private static final String CUSTOM_MAIL_SCHEME = "cardsmailto:";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if ((view == null) || TextUtils.isEmpty(url))
            {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            // Lowercased only for the prefix test, so the scheme matches in any case, e.g.
            // CardsMailTo:; the rest is cut from the original url, keeping its case, so
            // cardsmailto:X becomes mailto:X.
            String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
            if (lowerCaseUrl.startsWith(CUSTOM_MAIL_SCHEME))
            {
                String standardMailUrl = STANDARD_MAIL_SCHEME +
                        url.substring(CUSTOM_MAIL_SCHEME.length(), url.length());
                Context context = view.getContext();
                if (context != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(standardMailUrl));
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_SHORT).show();
                    }
                }
                // Returns true even when there is no context, so the WebView never tries to load
                // the custom scheme itself.
                return true;
            }
            return false;
        }
    }
}
