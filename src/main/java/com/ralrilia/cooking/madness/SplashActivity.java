/*
 * Shows the splash layout, then after 100 ms asks ZenHTMLActivity to show the HTML dialog stored
 * at "dialog/html_dialog.html". The dialog's "accept" message closes it and opens Main one second
 * later, while "exit" closes the task and ends the process. If the dialog is not shown, Main opens
 * after the same one-second delay.
 */
package com.ralrilia.cooking.madness;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.ZenHTMLListener;
import com.velsavan.core.ui.ZenHTMLActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        // Display cutout mode exists only from API 28 (P); short-edges mode lets the splash draw
        // into the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // The short 100 ms delay lets the splash layout appear before the dialog is requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showHTMLDialogOnlyOnce();

            }
        }, 100);
    }

    //进入游戏
    void enterGameDelay(int delayMillisecond) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                enterGame();

            }
        }, delayMillisecond); //延时后跳转
    }

    void enterGame() {
        // Finishing the splash first keeps it out of the back stack, so Back in Main does not
        // return here.
        finish();
        startActivity(new Intent(this, Main.class));
    }

    void showHTMLDialogOnlyOnce() {
        boolean result = ZenHTMLActivity.showHTMLDialog(SplashActivity.this, true, "dialog/html_dialog.html", new ZenHTMLListener() {
            @Override
            public void onFailure(String reason) {
            }

            @Override
            public void onHTMLResult(String message, Activity activity) {
                // Messages other than "accept" and "exit" do nothing here.
                if ("accept".equals(message)) {
                    activity.finish();
                    enterGameDelay(1000);
                } else {
                    if ("exit".equals(message)) {
                        // finishAffinity closes every activity in this task, then System.exit ends
                        // the process itself.
                        activity.finishAffinity();
                        System.exit(0);
                    }
                }

            }
        });

        // A false result from showHTMLDialog takes the same one-second path into the game as an
        // accept.
        if (!result) {//对话框未显示,直接进入
            enterGameDelay(1000);
        }
    }
}
