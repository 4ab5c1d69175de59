package com.m123.chat.android.library.widget;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;

public class FloatingWidgetService extends Service {

    private View floatingWidgetView;
    private TextView textViewViewWidgetBadge;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private void onclickListener() {
        floatingWidgetView.findViewById(R.id.relativeLayoutWidgetFloating).setOnTouchListener(new View.OnTouchListener() {
            int X_Axis, Y_Axis;
            float TouchX, TouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        X_Axis = layoutParams.x;
                        Y_Axis = layoutParams.y;

                        TouchX = event.getRawX();
                        TouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A release close to the starting position counts as a tap rather than a drag
                        if (ChatApplication.isActivityRunning() && layoutParams.x - X_Axis < 10 && layoutParams.x - X_Axis > -10 &&
                                layoutParams.y - Y_Axis < 10 && layoutParams.y - Y_Axis > -10) {
                            Intent intent = new Intent(ChatApplication.getContext(), MenuActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivity(intent);
                            } catch (AndroidRuntimeException e) {
                            } finally {
                                FloatingWidgetService.this.stopSelf();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        layoutParams.x = X_Axis + (int) (event.getRawX() - TouchX);
                        layoutParams.y = Y_Axis + (int) (event.getRawY() - TouchY);
                        if (windowManager != null) {
                            try {
                                windowManager.updateViewLayout(floatingWidgetView, layoutParams);
                            } catch (Exception e) {
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        floatingWidgetView.findViewById(R.id.buttonWidgetFloatingClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.FloatingWidget");
                intent.putExtra("floatingWidgetForceClose", true);
                sendBroadcast(intent);

                FloatingWidgetService.this.stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (windowManager != null && floatingWidgetView != null) {
            try {
                windowManager.removeView(floatingWidgetView);
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String newMessageCounter = null;

        if (intent != null) {
            newMessageCounter = intent.getStringExtra("FLOATING_SERVICE_MSG_COUNTER");
        }

        if (floatingWidgetView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            if (windowManager != null) {
                floatingWidgetView = LayoutInflater.from(this).inflate(R.layout.widget_floating, null);
            }

            if (windowManager != null && floatingWidgetView != null) {
                onclickListener();
                textViewViewWidgetBadge = floatingWidgetView.findViewById(R.id.textViewViewWidgetBadge);
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                try {
                    windowManager.addView(floatingWidgetView, layoutParams);
                } catch (Exception ex) {
                }
            }
        }

        if (textViewViewWidgetBadge != null && !TextUtils.isEmpty(newMessageCounter)) {
            textViewViewWidgetBadge.setText(newMessageCounter);
        }
        return START_NOT_STICKY;
    }
}
