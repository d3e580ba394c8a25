/*
 * Shows centred toasts from any thread by posting the work to a Handler on the main looper, 50 ms
 * later, using ToastCompat and the application context. The two show methods differ only in
 * duration, and isMainThread is an instance helper the static methods do not call.
 */
package com.smart.android.smartcus.modules;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.smart.android.smartcus.MyApp;

import me.drakeet.support.toast.ToastCompat;

public class ToastUtility {

    public static void showLong(final String msg){
        // Because the Handler is bound to the main looper, run() executes on the UI thread even
        // when showLong is called from a worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run(){
                Toast toast=ToastCompat.makeText(MyApp.getInstance(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        },50);
    }
    public static void showShort(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run(){
                Toast toast=ToastCompat.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        },50);
    }
    /**
     * True only when the calling thread's looper is the main looper; on a thread with no looper,
     * myLooper() is null, so the result is false.
     */
    public boolean isMainThread()
    {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
