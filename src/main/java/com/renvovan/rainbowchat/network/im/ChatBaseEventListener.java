/*
 * Turns the IM SDK's connection callbacks (link closed, login result, kickout) into app actions. A
 * login code of 0 first notifies a one-shot launch observer. It then starts the roster and group
 * refreshes and the offline-message and offline-friend-request tasks; any other code only shows an
 * error toast. Link close and every login response both notify the optional network status
 * observer with null arguments, so that observer must read the current state itself. A kickout
 * shows a blocking dialog on the current activity, or only a toast when no activity is in front.
 */
package com.renvovan.rainbowchat.network.im;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineFriendsReqAsync;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineMessage;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * MobileIMSDK的基本事件<br>
 * <br>
 * 具体可参考 {@link Observer} 系方法。
 */
public class ChatBaseEventListener implements ChatBaseEvent {
    private static final String TAG = ChatBaseEventListener.class.getSimpleName();
    /**
     * Used for toasts, string resources, preferences and the async tasks started after login.
     */
    private Context context;

    public ChatBaseEventListener(Context context) {
        this.context = context;
    }


    /**
     * 与服务器的网络连接断开时的回调。
     *
     * @param errorCode 出错代码
     * @see #onLoginResponse(int)
     */
    @Override
    public void onLinkClose(int errorCode) {
        Log.e(TAG, "服务器连接已断开，error：" + errorCode);

        // The observer receives (null, null), so the error code is not passed on. Friends are then
        // marked offline whether or not an observer is set.
        if (this.networkStatusObserver != null)
            networkStatusObserver.update(null, null);

        // 掉线了就立即把在线的好友信息全部清除
        MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().offlineAll();
    }

    /**
     * 本方法用于登陆验证完成时的服务回调。
     * <br>
     *
     * @param code 服务器返回的状态码
     */
    @Override
    public void onLoginResponse(int code) {
        // Zero is the only success code. Any other value is formatted into the failure text, so
        // code 5 shows the login_failure_by_code string with 5 substituted.
        if (code == 0) {
            Log.i(TAG, "连接IM服务器成功！服务端响应码=" + code);
            // Clearing the field right after update() makes the launch observer fire at most once.
            // A later successful relogin will not notify it unless it is set again.
            if (this.loginOkForLaunchObserver != null) {
                this.loginOkForLaunchObserver.update(null, code);
                this.loginOkForLaunchObserver = null;
            }

            afterLinkSucess();// 连接成功后的动作在通知loginOkForLaunchObserver之后执行
        }
        // 登陆不成功
        else {
            WidgetUtils.showToast(this.context,
                    MessageFormat.format(this.context.getResources().getString(R.string.login_failure_by_code)
                            , code)
                    , WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "与IM服务器连接失败，错误代码：" + code);
        }
        // Runs on both branches; on success it runs after the refresh work in afterLinkSucess has
        // been started.
        if (this.networkStatusObserver != null)
            networkStatusObserver.update(null, null);
    }

    /**
     * 本方法执行时表明客户登录动作被服务端踢掉了。
     * 踢掉消息是由服务器发出的。
     *
     * @param kickoutInfo 会话被踢消息对象
     */
    @Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        String alertMsg = "";

        Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code：" + kickoutInfo.getCode());
        // Codes 1 and 2 produce the same duplicate-login text. Every other code formats the
        // server-supplied reason into a generic message.
        if (kickoutInfo.getCode() == 1) {
            alertMsg = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
        } else if (kickoutInfo.getCode() == 2) {
            alertMsg = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
        } else {
            alertMsg = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
        }

        Activity currentActivity = AppManager.currentActivity();
        // Only the dialog branch turns off auto-login and leads back to login when the button is
        // pressed. With no activity in front, the user just sees a toast.
        if (currentActivity == null)
            WidgetUtils.showToast(context, alertMsg, WidgetUtils.ToastType.WARN);
        else {
            // 被踢后将“自动登陆”设置为false
            PreferencesToolkits.setAutoLogin(context, false);
            // 弹出对话框，点OK退出并回到登录界面
            new AlertDialog.Builder(currentActivity)
                    .setTitle(context.getString(R.string.general_tip))
                    .setMessage(alertMsg)
                    .setPositiveButton(context.getString(R.string.general_got_it), (dialog, which) -> ToolKits.exitAndGotoLogin(context)).show()
                    .setCanceledOnTouchOutside(false);// 点空白处也无法关闭对话框
        }
    }

    /**
     * 即时通讯联接成功后，后续要做的工作都写到这里.
     */
    private void afterLinkSucess() {
        // Each call here starts asynchronous work and returns at once, so none of them waits for
        // the others to finish.
        IMClientManager imCM = MyApplication.getInstance2().getIMClientManager();

        // 联接成功后刷新
        imCM.getFriendsListProvider().refreshRosterAsync(context);
        imCM.getGroupsProvider().refreshGroupsListAsync(context);

        new QueryOfflineMessage(context).execute();// 执行获取离线消息等后续任务
        new QueryOfflineFriendsReqAsync(context).execute();// 执行获取离线好友等后续任务
    }

    /**
     * 用作IM框架登陆成功后的 {@link Observer} 观察者（仅通知一次）.
     */
    private Observer loginOkForLaunchObserver = null;

    /**
     * One-shot: onLoginResponse clears it after the first successful login.
     */
    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }

    /**
     * 网络连接状态变化（断开或登陆响应）时通知的 {@link Observer} 观察者.
     */
    private Observer networkStatusObserver = null;

    /**
     * Stays registered until replaced. It is called on every link close and every login response,
     * successful or not.
     */
    public void setNetworkStatusObserver(Observer networkStatusObserver) {
        this.networkStatusObserver = networkStatusObserver;
    }
}
