/*
 * Full-screen black view laid over the WebView while an update check runs: an animated logo, a
 * LauncherTextView line and a bottom status title. setTitle is safe to call from a worker thread
 * because it sends the text through mHandler, which was created on the thread that built the view.
 * hide fades the view out over 500 ms and then removes it from its parent, so it can be added to a
 * layout again.
 */
package com.lannorio.KcApp;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorio.KcApp.command.LauncherTextView;

public class SplashScreen extends RelativeLayout {
    TextView titleTextView;
    /**
     * The no-argument Handler binds to the looper of the constructing thread; with construction in
     * MainActivity.onCreate, title updates run on the main thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what==0) {
                String title = (String)msg.obj;
                titleTextView.setText(title);
            }
        }
    };

    public SplashScreen(Context context){
        super(context);
        this.setBackgroundColor(Color.BLACK);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.kccn);
        // Sizes are in dp converted by getPixelsFromDp: a 180 by 180 dp logo placed 100 dp from
        // the top.
        LayoutParams imageParams = new LayoutParams(getPixelsFromDp(180), getPixelsFromDp(180));
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageParams.topMargin =getPixelsFromDp(100);
        this.addView(imageView, imageParams);
        Anim(imageView,R.anim.slide_left_in);

        // animText is a static field shared by LauncherTextView instances; it is reset before this
        // instance is created with it.
        LauncherTextView.animText = "";
        LauncherTextView txtView = new LauncherTextView(getContext(), LauncherTextView.animText);
        LayoutParams txtViewParams = new LayoutParams(getPixelsFromDp(400), getPixelsFromDp(30));
        txtViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        txtViewParams.topMargin =getPixelsFromDp(320);
        this.addView(txtView, txtViewParams);
        txtView.setStart(true);

        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(16);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText(getString(R.string.Loading));
        LayoutParams titleParams = new LayoutParams(getPixelsFromDp(300), getPixelsFromDp(80));
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleParams.bottomMargin = getPixelsFromDp(10);
        this.addView(titleTextView, titleParams);
    }
    public void Anim(View v, int animId) {
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), animId);
        v.startAnimation(operatingAnim);
    }
    /**
     * 隐藏动画（淡出）
     */
    private AlphaAnimation mHideAnimation = null;
    /**
     * Ignores a null view or a negative duration, and cancels any previous fade before starting a
     * new one.
     */
    private void setHideAnimation(final View view, int duration) {
        if (null == view || duration < 0) {
            return;
        }

        if (null != mHideAnimation) {
            mHideAnimation.cancel();
        }

        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(duration);
        // fillAfter keeps the view transparent between the end of the fade and its removal.
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes the view only when its parent is a ViewGroup; an already detached view
                // is left alone.
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) viewParent;
                    parent.removeView(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        view.startAnimation(mHideAnimation);
    }

    /**
     * pixels = densityDpi * dps / 160, truncated: 180 dp at 480 dpi gives 540 px, and at 160 dpi
     * it stays 180.
     */
    private int getPixelsFromDp(int dps) {
        float scale = this.getResources().getDisplayMetrics().densityDpi;
        float pixels = (scale * dps) / 160;
        return (int) pixels;
    }
    public void setTitle(final String title){
        // Message code 0 is the only one mHandler acts on.
        Message msg = mHandler.obtainMessage(0,title);
        msg.sendToTarget();
    }
    public void show() {
        // Posted to the view's queue so the visibility change runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                titleTextView.setVisibility(View.VISIBLE);
            }
        });
    }
    public void hide() {
        setHideAnimation(this, 500);
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }
}
