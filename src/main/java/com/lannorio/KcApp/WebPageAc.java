/*
 * Full-screen activity that shows a web page: a fixed privacy page by default, or the URL in the
 * "WebUrl" extra. Agree and decline buttons report the choice to MainActivity.MyHandler. Agreeing
 * also stores isPrivate=true in the "XApp" preferences before the activity closes. The activity
 * registers itself as a JavaScript interface, so the page can call its annotated method.
 */
package com.lannorio.KcApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WebPageAc extends Activity {
    WebView stayWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web_page_ac);
        final SharedPreferences settings = getSharedPreferences("XApp",Context.MODE_PRIVATE);

        stayWebView = findViewById(R.id.stayWebView);
        Button btnAgree = findViewById(R.id.btnAgree); // 获取按钮控件
        btnAgree.setOnClickListener(new View.OnClickListener() { // 为按钮添加事件代码

            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isPrivate",true);
                // commit writes synchronously, so the flag is stored before the handler message is
                // sent.
                editor.commit();
                // The message is sent only when the handler exists, but the activity finishes in
                // either case.
                if (MainActivity.MyHandler != null) {
                    MainActivity.MyHandler.sendEmptyMessage(20221110);
                }
                finish();

            }

        });
        Button btnNot = findViewById(R.id.btnNot); // 获取按钮控件
        btnNot.setOnClickListener(new View.OnClickListener() { // 为按钮添加事件代码
            public void onClick(View v) {
                // Here finish sits inside the null check, so with no handler the activity stays
                // open.
                if (MainActivity.MyHandler != null) {
                    MainActivity.MyHandler.sendEmptyMessage(0);
                    finish();
                }

            }

        });
        // Any exception from this call is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stayWebView.setDefaultFocusHighlightEnabled(false);
            }
        } catch (Exception e) {
        }

        WebSettings webSettings = stayWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
            // Remote WebView debugging is turned on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Later overridden on API 19 and above by the layer type set near the end of onCreate.
            stayWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setBlockNetworkImage(false);


        stayWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        stayWebView.setWebViewClient(new WebViewClient() {
            // Pauses the load until the user picks an option: Continue proceeds past the
            // certificate error, Cancel aborts.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                (new AlertDialog.Builder(view.getContext())).setMessage("SSL certificate verification failed, do you want to continue？").setPositiveButton("Continue", (dialog, which) -> {
                    handler.proceed();
                }).setNegativeButton("Cancel", (dialog, which) -> {
                    handler.cancel();
                }).create().show();
            }
        });
        // Page scripts see this activity as AndroidWebViewFunction; on API 17 and above only
        // @JavascriptInterface methods are reachable.
        stayWebView.addJavascriptInterface(this,"AndroidWebViewFunction");
        final Intent intent = getIntent();



        // Falls back to the default page when the extra is absent or null.
        if (!intent.hasExtra("WebUrl") || intent.getStringExtra("WebUrl") == null) {
            stayWebView.loadUrl("https://app-site.example/v2privacy.html");
        } else {
            String Url = intent.getStringExtra("WebUrl");
            stayWebView.loadUrl(Url);
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            stayWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


    }


    /**
     * Callable from page JavaScript; it only prints the message.
     */
    @JavascriptInterface
    public void WebPlayVideo(String msg) {

        System.out.println("WWWWWWWWWWWWWWWWWWWWWWWWW:" + msg);



    }
}
