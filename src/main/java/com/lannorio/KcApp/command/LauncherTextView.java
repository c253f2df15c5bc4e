/*
 * A white, centered TextView. Once started, it reposts one runnable to itself every 400 ms to
 * cycle the trailing dots. setStart(false) and detaching from the window both stop it.
 */
package com.lannorio.KcApp.command;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The splash's animated line: the text followed by one to three dots, one more every 400 ms.
 */
public class LauncherTextView extends TextView {
    public static String animText = "";
    private final String text;
    private int dots = 0;
    private boolean started = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already queued exits here without reposting once the view has
            // stopped.
            if (!started) {
                return;
            }
            // Cycles 1, 2, 3, 1: from 3, 3 % 3 + 1 = 1. substring(0, dots) then takes that many
            // dots.
            dots = dots % 3 + 1;
            setText(text + "...".substring(0, dots));
            postDelayed(this, 400);
        }
    };

    public LauncherTextView(Context context, String text) {
        super(context);
        this.text = text == null ? "" : text;
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText(this.text);
    }

    public void setStart(boolean start) {
        // Removing first stops a second setStart(true) from running two ticks at once, which would
        // double the speed.
        removeCallbacks(tick);
        started = start;
        if (start) {
            post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the view stops posting to itself once it leaves the window.
        setStart(false);
        super.onDetachedFromWindow();
    }
}
