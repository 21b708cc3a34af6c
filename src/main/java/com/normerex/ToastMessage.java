/*
 * Shows centered toasts through static helpers that use the application instance from
 * MyApplication as context, so callers need no Activity. The text overloads skip null or empty
 * messages and ignore any exception thrown while the toast is built or shown. The resource-id
 * overload has neither of those guards. Each call stores its toast in the shared static field,
 * which therefore holds only the latest one.
 */
package com.normerex;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;

public class ToastMessage {


    /**
     * Replaced by every show call, so it refers only to the newest toast.
     */
    static Toast toast;

    public static void showError(){
        show(MyApplication.getLocalString(R.string.unknowError));
    }
    public static void show(String message){
        ToastMessage.show(MyApplication.getInstance2(), message,Toast.LENGTH_SHORT);
    }

    public static void show(String message,int duration){
        ToastMessage.show(MyApplication.getInstance2(), message,duration);
    }

    public static void showLong(String message){
        ToastMessage.show(MyApplication.getInstance2(), message,Toast.LENGTH_LONG);
    }
    /**
     * The context argument is ignored. The id is shown with short duration through the application
     * instance.
     */
    public static void show(Context context,int id){
        ToastMessage.show(MyApplication.getInstance2(), id,Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String message, int duration) {
        // TextUtils.isEmpty treats both null and "" as empty, so nothing is shown for either.
        if(TextUtils.isEmpty(message)) return;

        try {
            toast = Toast.makeText(MyApplication.getInstance2(), message, duration);
            toast.setText(message);
            toast.setGravity(Gravity.CENTER, 0, 0);

            toast.show();
        }catch (Exception e){
            // 忽略Toast显示时的异常，避免应用因此崩溃
        }
    }

    /**
     * 调用系统的Toast提示显示方法，本函数是对{@link android.widget.Toast#makeText(Context, int, int)}的简单封装。
     *
     * @param context 未使用，提示始终以应用上下文显示
     * @param id 用于显示提示字句，所要显示的文本的资源ID
     * @param duration 用于显示提示的持续时间， 取值为{@link android.widget.Toast#LENGTH_SHORT android.widget.Toast.LENGTH_SHORT}或{@link android.widget.Toast#LENGTH_LONG android.widget.Toast.LENGTH_LONG}
     */
    public static void show(Context context, int id, int duration) {
        // Built with null text, then given the resource id through setText, with no try/catch.
        toast = Toast.makeText(MyApplication.getInstance2(), null, duration);
        toast.setText(id);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }

}
