/*
 * Shows the page named by the "url" argument in a WebView created in code. The plain WebViewClient
 * makes links load inside this view instead of opening another app.
 */
package app.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;

/** A web page (argument "url") inside the app. */
public class WebFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView web = new WebView(inflater.getContext());
        web.setWebViewClient(new WebViewClient());
        // Throws unless the fragment was given arguments.
        web.loadUrl(getArguments().getString("url"));
        return web;
    }
}
