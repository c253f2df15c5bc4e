package com.lannorio.KcApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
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

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web_page_ac);
        final SharedPreferences settings = getSharedPreferences("XApp",0);

        stayWebView = (WebView) findViewById(R.id.stayWebView);
        Button btnAgree = (Button) findViewById(R.id.btnAgree); // 获取按钮控件
        btnAgree.setOnClickListener(new View.OnClickListener() { // 为按钮添加事件代码

            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isPrivate",true);
                editor.commit();
                if (MainActivity.MyHandler != null) {
                    MainActivity.MyHandler.sendEmptyMessage(20221110);
                }
                finish();

            }

        });
        Button btnNot = (Button) findViewById(R.id.btnNot); // 获取按钮控件
        btnNot.setOnClickListener(new View.OnClickListener() { // 为按钮添加事件代码
            public void onClick(View v) {
                if (MainActivity.MyHandler != null) {
                    MainActivity.MyHandler.sendEmptyMessage(0);
                    finish();
                }

            }

        });
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                stayWebView.setDefaultFocusHighlightEnabled(false);
            }
        } catch (Exception e) {
        }

        WebSettings webSettings = stayWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= 19) {
            webSettings.setLoadsImagesAutomatically(true);
            stayWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            stayWebView.setLayerType(1, (Paint)null);
        }

        webSettings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT > 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setBlockNetworkImage(false);


        stayWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        stayWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                (new AlertDialog.Builder(view.getContext())).setMessage("SSL certificate verification failed, do you want to continue？").setPositiveButton("Continue", (dialog, which) -> {
                    handler.proceed();
                }).setNegativeButton("Cancel", (dialog, which) -> {
                    handler.cancel();
                }).create().show();
            }
        });
        stayWebView.addJavascriptInterface(this,"AndroidWebViewFunction");
        final Intent intent = getIntent();



        if (!intent.hasExtra("WebUrl") || intent.getStringExtra("WebUrl") == null) {
            stayWebView.loadUrl("https://app-site.example/v2privacy.html");
        } else {
            String Url = intent.getStringExtra("WebUrl");
            stayWebView.loadUrl(Url);
        }

        WebSettings _webSettings = stayWebView.getSettings();
        _webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= 19) {
            stayWebView.setLayerType(2, (Paint)null);
        } else {
            stayWebView.setLayerType(1, (Paint)null);
        }


    }


    @JavascriptInterface
    public void WebPlayVideo(String msg) {

        System.out.println("WWWWWWWWWWWWWWWWWWWWWWWWW:" + msg);



    }
}
