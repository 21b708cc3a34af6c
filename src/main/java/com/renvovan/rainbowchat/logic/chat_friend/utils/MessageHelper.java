/*
 * Sends friend-chat messages and control commands over the IM layer, and turns server pushes into
 * plain values. Chat sends split on the target string: a comma-separated uid list goes to
 * multiSend, which posts one send every 50 ms on the main looper. A single uid goes through
 * sendMessageAsync, which checks the friend list, builds a MsgBody4Friend on an AsyncTask and
 * reports the result back on the UI thread. sendChatMessage applies a sliding-window rate limit,
 * kept in the static messageRecord list, before passing the JSON to SendDataHelper. The parse
 * helpers either decode JSON into RosterElementEntity or return their input unchanged.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.normerex.LanUtil;
import com.normerex.ToastMessage;
import com.normerex.network.bean.ServiceSetting;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.cache.AlarmsProvider;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rainbowchat.logic.chat_root.model.MessageExt;
import com.renvovan.rainbowchat.network.im.MsgType;
import com.renvovan.rainbowchat.network.im.Protocal;
import com.renvovan.rainbowchat.network.im.SendDataHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MessageHelper {
    private static final String TAG = MessageHelper.class.getSimpleName();

    /**
     * Send timestamps in milliseconds for sendChatMessage's rate limit, oldest first. It grows to
     * sms_total entries, then keeps its size by appending one and dropping the oldest. It is
     * static, so the window covers every chat until the process ends.
     */
    private static final ArrayList<Long> messageRecord = new ArrayList<>();

    /**
     * 用户被拒信息解析方法。
     *
     * @param _msgFromServer 服务器推送过来的被拒信息
     * @return 解析出的被拒者信息
     */
    public static RosterElementEntity parseProcessAdd$Friend$Req_SERVER$TO$A_REJECT_RESULTMessage(String _msgFromServer) {
        System.out.println("!!!!!!收到服务端发过来的好加友被拒信息：" + _msgFromServer);
        // Decodes with a fresh Gson instance. Gson returns null for a null string and throws on
        // malformed JSON. Fields missing from the JSON keep the entity's defaults.
        return new Gson().fromJson(_msgFromServer, RosterElementEntity.class);
    }

    /**
     * 新好友信息解析方法。
     *
     * @param _msgFromServer 服务器推送过来的新好友信息
     * @return 解析出的新好友信息
     */
    public static RosterElementEntity parseProcessAdd$Friend$Req_friend$Info$Server$To$ClientMessage(String _msgFromServer) {
        System.out.println("!!!!!!收到服务端发过来的新好友信息：" + _msgFromServer);
        // Same decoding as the reject-result parser; only the log text differs.
        return new Gson().fromJson(_msgFromServer, RosterElementEntity.class);
    }

    /**
     * 好友请求信息解析方法。
     *
     * @param _msgFromServer 服务器推送过来的加好友请求信息
     * @return 解析出的请求来源信息
     */
    public static RosterElementEntity parseAddFriendRequestInfo_server$to$b(String _msgFromServer) {
        System.out.println("!!!!!!收到服务端转发的加好友请求：" + _msgFromServer);
        // Same decoding again, for a request forwarded from another user.
        return new Gson().fromJson(_msgFromServer, RosterElementEntity.class);
    }

    /**
     * 解析A的上线通知
     *
     * @param _msgFromServer  服务端转发过来A的上线通知（即A的uid）
     * @return A的uid
     */
    public static String pareseRecieveOnlineNotivication(String _msgFromServer) {
        System.out.println("!!!!!!!!!!!!》》收到用户" + _msgFromServer + "的上线通知！");
        // Pass-through: the push body already is the uid, so nothing is parsed.
        return _msgFromServer;
    }

    /**
     * 解析A的下线通知
     *
     * @param _msgFromServer  服务端转发过来A的下线通知（即A的uid）
     * @return A的uid
     */
    public static String pareseRecieveOfflineNotivication(String _msgFromServer) {
        System.out.println("!!!!!!!!!!!!《《收到用户" + _msgFromServer + "的下线通知！");
        // Pass-through like the online notice; only the log line differs.
        return _msgFromServer;
    }

    /**
     * Blocked words, loaded on the first text send from the "shield" string data. The field is
     * public and static, so any value assigned elsewhere replaces the list for every later send.
     */
    public static String[] shield = null;

    public static void sendPlainTextMessageAsync(Activity activity,String friendUID,
                                            String message,Observer sucessObsExtra) {

        if (null == shield) {
            // The pipe is escaped because split takes a regex, so "foo|bar" gives [foo, bar].
            shield = LanUtil.getStringData(MyApplication.getInstance2(), "shield").split("\\|");
        }

        // Each blocked word is masked with as many asterisks as it has characters. For example,
        // "hello bad" with the word "bad" becomes "hello ***". replace hits every occurrence, and
        // later words are matched against the already-masked text.
        for (String s : shield) {
            if (message.contains(s)) {
                StringBuilder replacement = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    replacement.append("*");
                }
                message = message.replace(s, replacement);
            }
        }

        // The fingerprint is made up front so the local outgoing record written on success carries
        // the same fp as the network message.
        String fp = Protocal.genFingerPrint();
        // Effectively final copy of the masked text, required because the anonymous observer
        // captures it.
        String finalMessage = message;
        // A comma means several uids. That path goes through multiSend, which never calls
        // sucessObsExtra and writes no local chat record.
        if (friendUID.contains(",")) {
            multiSend(activity, MsgType.TYPE_TEXT, friendUID, finalMessage);
        } else {
            sendMessageAsync(activity,MsgType.TYPE_TEXT,friendUID,finalMessage,fp, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The local outgoing text entry is written only after sendMessageAsync reports
                    // code 0; then the caller's observer runs.
                    ChatDataHelper.addChatMessageData_outgoing(activity, friendUID, MessageExt.createChatMsgEntity_OUTGO_TEXT(finalMessage, fp));
                    // 通知调用者消息已成功发送了哦
                    if(sucessObsExtra != null)
                        sucessObsExtra.update(null, null);
                }
            });
        }
    }

    public static void sendImageMessageAsync(Activity activity,String friendUID,
                                                 String jsonContent, String localfp, Observer sucessObs) {
        // Unlike the text path, no local chat record is written here. The caller's localfp is sent
        // as the message fingerprint, and success only triggers sucessObs.
        if (friendUID.contains(",")) {
            multiSend(activity, MsgType.TYPE_IMAGE, friendUID, jsonContent);
        } else {
            sendMessageAsync(activity,MsgType.TYPE_IMAGE,friendUID,jsonContent,localfp, (o, arg) -> {
                // 通知调用者消息已成功发送了哦
                if(sucessObs != null)
                    sucessObs.update(null, null);
            });
        }
    }

    public static void multiSend(Activity activity, int type, String friendUIDs, String content) {
        // String.split drops trailing empty entries, so "a,b," sends to a and b only.
        multiSend(activity, type, friendUIDs.split(","), content);
    }

    /**
     * 逐个向多个好友发送同一条消息，每条之间间隔50毫秒，发送期间显示进度框。
     */
    public static void multiSend(Activity activity, int type, String[] friendUIDs, String content) {
        // Posting to the main looper keeps each send on the UI thread, where sendMessageAsync may
        // show toasts and start its AsyncTask.
        Handler handler = new Handler(Looper.getMainLooper());
        AProgressDialog progressDialog = new AProgressDialog(activity);
        progressDialog.show();
        // The runnable keeps its own index and reposts itself, spacing sends 50 ms apart. With
        // three uids, sends start at about 50, 100 and 150 ms, and the dialog closes after the
        // third.
        handler.postDelayed(new Runnable() {
            int index = 0;

            @Override
            public void run() {
                // Each recipient gets a fresh fingerprint and no observer. isFrequency=false skips
                // the rate limit, so these sends are not recorded in messageRecord.
                sendMessageAsync(activity, type, friendUIDs[index], content, Protocal.genFingerPrint(), null, false);
                if (++index < friendUIDs.length) {
                    handler.postDelayed(this, 50L);
                } else {
                    // Dismissal is queued on the UI thread once the last uid has been handed to
                    // sendMessageAsync, not when its network send finishes.
                    activity.runOnUiThread(progressDialog::dismiss);
                }
            }
        }, 50L);
    }

    public static void sendVoiceMessageAsync(Activity activity,String friendUID,
                                                 String jsonContent, String localfp, Observer sucessObsExtra) {
        // Same split as for images: several uids go to multiSend; otherwise the given localfp is
        // sent and only sucessObsExtra is notified.
        if (friendUID.contains(",")) {
            multiSend(activity, MsgType.TYPE_VOICE, friendUID, jsonContent);
        } else {
            sendMessageAsync(activity,MsgType.TYPE_VOICE,friendUID,jsonContent,localfp, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // 通知调用者消息已成功发送了哦
                    if(sucessObsExtra != null)
                        sucessObsExtra.update(null, null);
                }
            });
        }
    }

    public static void sendGift$For$SendMessageAsync(Activity activity,String friendUID,
                                             String imgIdent, Observer sucessObsExtra) {
        // Gift sends never check for a comma, so friendUID must be a single uid from the friend
        // list, or sendMessageAsync warns and stops.
        String fp = Protocal.genFingerPrint();
        sendMessageAsync(activity,MsgType.TYPE_GIFT$SEND,friendUID,imgIdent,fp, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The local gift record reuses fp, so it matches the sent message.
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(imgIdent, fp));
                // 通知调用者消息已成功发送了哦
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    public static void sendGift$For$GetMessageAsync(Activity activity,String friendUID,
                                                         String imgIdent, Observer sucessObsExtra) {
        String fp = Protocal.genFingerPrint();
        sendMessageAsync(activity,MsgType.TYPE_GIFT$GET,friendUID,imgIdent,fp, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Same pattern as the send-gift path, with the get-gift message type and entity.
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID, MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(imgIdent, fp));
                // 通知调用者消息已成功发送了哦
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    public static void sendFileMessageAsync(Activity activity,String friendUID,
                                            FileMeta fileMeta, String fp, Observer sucessObsExtra) {
        if (friendUID.contains(",")) {
            // The FileMeta becomes JSON, and that JSON is the message content on both branches.
            multiSend(activity, MsgType.TYPE_FILE, friendUID, new Gson().toJson(fileMeta));
        } else {
            sendMessageAsync(activity,MsgType.TYPE_FILE,friendUID,new Gson().toJson(fileMeta),fp, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // 通知调用者消息已成功发送了哦
                    if(sucessObsExtra != null)
                        sucessObsExtra.update(null, null);
                }
            });
        }
    }

    public static void sendShortVideoMessageAsync(Activity activity,String friendUID,
                                            FileMeta fileMeta, String fp, Observer sucessObsExtra) {
        if (friendUID.contains(",")) {
            // Short videos are carried exactly like files: FileMeta as JSON, with the caller's fp
            // on the single-uid path.
            multiSend(activity, MsgType.TYPE_SHORTVIDEO, friendUID, new Gson().toJson(fileMeta));
        } else {
            sendMessageAsync(activity,MsgType.TYPE_SHORTVIDEO,friendUID,new Gson().toJson(fileMeta),fp, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // 通知调用者消息已成功发送了哦
                    if(sucessObsExtra != null)
                        sucessObsExtra.update(null, null);
                }
            });
        }
    }

    public static void sendContactMessageAsync(Activity activity,String friendUID,
                                               ContactMeta contents, Observer sucessObsExtra) {
        String fp = Protocal.genFingerPrint();
        // The card travels as JSON, while the local record is built from the ContactMeta object
        // under the same fp.
        sendMessageAsync(activity,MsgType.TYPE_CONTACT,friendUID,new Gson().toJson(contents),fp, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID, MessageExt.createChatMsgEntity_OUTGO_CONTACT(contents, fp));
                // 通知调用者消息已成功发送了哦
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    /**
     * Forwards content that is already prepared, of any type. No observer is passed, so nothing is
     * added to local chat history here.
     */
    public static void sendCollectMessage(Activity activity,int type,String friendUID,
                                               String content,String fp) {
        if (friendUID.contains(",")) {
            multiSend(activity, type, friendUID, content);
        } else {
            sendMessageAsync(activity,type,friendUID,content,fp, null);
        }
    }

    public static void sendLocationMessageAsync(Activity activity,String friendUID,
                                            LocationMeta content, Observer sucessObsExtra) {
        String fp = Protocal.genFingerPrint();
        // The location is sent as JSON; on success, the local record is made from the LocationMeta
        // with the same fp.
        sendMessageAsync(activity,MsgType.TYPE_LOCATION,friendUID,new Gson().toJson(content),fp, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                ChatDataHelper.addChatMessageData_outgoing(activity, friendUID, MessageExt.createChatMsgEntity_OUTGO_LOCATION(content, fp));
                // 通知调用者消息已成功发送了哦
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    public static void sendRevokeMessageAsync(Activity activity,String fingerPrint,String friendUID,
                                            RevokedMeta content, Observer sucessObsExtra) {
        // The revoke reuses the fingerprint passed in instead of generating one, and sends the
        // RevokedMeta as JSON.
        sendMessageAsync(activity, MsgType.TYPE_REVOKE,friendUID,new Gson().toJson(content),fingerPrint, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if(sucessObsExtra != null)
                    sucessObsExtra.update(null, null);
            }
        });
    }

    public static void sendReadMessage(Activity activity,String friendUID){
        // The content is the current time in milliseconds as a decimal string. onPostExecute
        // ignores results for this type, so a failed receipt is silent.
        sendMessageAsync(activity, MsgType.TYPE_READ,friendUID,""+System.currentTimeMillis(),Protocal.genFingerPrint(), null);
    }

    public static void sendMessageAsync(Activity activity,int type,String friendUID,
                                         String message,String fp, Observer sucessObs){
        // This overload leaves the rate limit on.
        sendMessageAsync(activity,type,friendUID,message,fp,sucessObs,true);
    }
    public static void sendMessageAsync(Activity activity,int type,String friendUID,
                                         String message,String fp, Observer sucessObs,boolean isFrequency) {

        // Null or empty content returns at once: no toast, no send, and the observer is never
        // called.
        if(message != null && message.length() > 0) {
            // The target must be in the local friend list. The uid from that entry is what
            // sendChatMessage receives.
            RosterElementEntity currentChattingUser = MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUID);
            if(currentChattingUser == null)
            {
                // This warning returns without calling the observer, so the caller sees no success
                // signal.
                WidgetUtils.showToastLong(activity, "ID:" + friendUID + " is not your lover, please check it!", WidgetUtils.ToastType.WARN);
                return;
            }

            // Building the body and sending run in doInBackground; the result code comes back to
            // onPostExecute on the UI thread.
            new AsyncTask<Object, Integer, Integer>() {
                private Observer sucessObs = null;

                @Override
                protected Integer doInBackground(Object... params) {
                    if(params != null){
                        // The observer given to execute arrives as params[0] and is stored in this
                        // field for onPostExecute.
                        sucessObs = (Observer)params[0];
                    }
                    // 构造好友聊天消息体
                    MsgBody4Friend messageBody = MsgBody4Friend.constructFriendChatMsgBody(MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid(), friendUID, message, type);
                    // The friend's uid is passed as sendChatMessage's from argument.
                    return sendChatMessage(activity, currentChattingUser.getUser_uid(), messageBody, fp,isFrequency);
                }

                @Override
                protected void onPostExecute(Integer code) {
                    // 已读回执无需任何结果处理
                    if (type==MsgType.TYPE_READ){
                        return;
                    }
                    // code == 0 成功发出了消息
                    if(code == 0)
                    {
                        // 通知调用者消息已成功发送了哦
                        if(sucessObs != null)
                        {
                            // The caller's observer runs before the alarm entry below is added.
                            sucessObs.update(null, null);
                        }
                        // On success, AlarmsProvider gets the sent content under the friend's uid
                        // and nickname-with-remark.
                        AlarmsProvider.addChatMsgAlarmForLocal(activity, type, currentChattingUser.getUser_uid(), currentChattingUser.getNickNameWithRemark(), message);
                    }
                    // code == -2 发送频率超出限制，消息未发送
                    else if(code == -2){
                        // -2 is what sendChatMessage returns when the rate limit blocks the
                        // message.
                        WidgetUtils.showToast(activity, activity.getString(R.string.messageRecord), WidgetUtils.ToastType.ERROR);
                    }
                    // code为其它时代表网络发生错误，消息发送失败哦
                    else
                    {
                        Log.e(TAG, "网络发送数据失败，错误码：code="+code);
                        // Any code other than 0 or -2 is logged and shown as a send error.
                        WidgetUtils.showToast(activity, activity.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
                    }
                }
            }.execute(sucessObs);
        }
    }

    public static int sendChatMessage(Context context, String from , MsgBody4Friend msg, String fp,boolean isFrequency)
    {
        ServiceSetting serviceSetting = MyApplication.serviceSetting;
        // The limit applies only when the caller asks for it, is_frequency() is 1, settings exist
        // with a non-zero sms value, and the message type is below TYPE_SYSTEAM$INFO.
        if(isFrequency && 1 == MyApplication.user.is_frequency() && serviceSetting != null && serviceSetting.getSms() != 0&&msg.getTy()<MsgType.TYPE_SYSTEAM$INFO){
//            当前用户受发送频率限制
            {
                // Sliding window of sms_total sends: until the list is full, each send is simply
                // recorded.
                if (messageRecord.size()<serviceSetting.getSms_total()){
                    messageRecord.add(System.currentTimeMillis());
                }else {
                    // Once full, the oldest stamp decides. With sms_total=5 and sms=1, a sixth
                    // send within 60000 ms of the first is refused and not recorded. Otherwise it
                    // is appended and the oldest is dropped, so the list stays at five.
                    long time = System.currentTimeMillis() - messageRecord.get(0);
//                    小于设定的时间
                    if (time < serviceSetting.getSms()*60*1000){
                        ToastMessage.show(context.getString(R.string.bbs_send_message_prohibit_hint));
                        return -2;
                    }else {
                        messageRecord.add(System.currentTimeMillis());
                        messageRecord.remove(0);
                    }
                }
            }
        }

        // Reached only when the send is allowed; the body goes out as JSON with the given
        // fingerprint.
        return SendDataHelper.sendMessageImpl(context, from, new Gson().toJson(msg), true, fp, 3);
    }

    public static int sendAddFriendRequestToServerMessage(Context context, CMDBody4AddFriendRequest body) {
        // Friend requests are addressed to uid "0", not to the friend, and no fingerprint is
        // passed.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(body), true, 5);
    }

    public static int sendAddFriendRequestToServerMessage(Context context, String toUid, String userTips) {
        CMDBody4AddFriendRequest body = new CMDBody4AddFriendRequest();
        // The local user's uid fills the requester field; toUid and the tip text complete the body
        // for the overload above.
        body.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
        body.setFriendUserUid(toUid);
        body.setDesc(userTips);
        return sendAddFriendRequestToServerMessage(context, body);
    }

    public static String parseAddFriendRequestResponse_for$error_server$to$a(String _msgFromServer) {
        // Pass-through: the error push is already the text the caller needs.
        return _msgFromServer;
    }

    public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context, CMDBody4ProcessFriendRequest pdto) {
        // Agree and reject send the same body type; only the final argument to sendMessageImpl, 8
        // versus 9, differs.
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(pdto), true, 8);
    }

    public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context, CMDBody4ProcessFriendRequest pdto) {
        return SendDataHelper.sendMessageImpl(context, "0", new Gson().toJson(pdto), true, 9);
    }

    public static int sendVideoAndVoice$EndChatting_from$a(Context context, String toUid, String dataContent) {
        // dataContent is sent as-is, not wrapped in JSON.
        return SendDataHelper.sendMessageImpl(context, toUid, dataContent, true, 14);
    }

    /**
     * Pass-through for the end-of-call push.
     */
    public static String pareseVideoAndVoice$EndChatting_from$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, String toUid) {
        // The payload is just the local user's uid.
        return SendDataHelper.sendMessageImpl(context, toUid, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(), true, 15);
    }

    public static String pareseVideoAndVoice$SwitchToVoiceOnly_from$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, String toUid) {
        // Same payload as the voice-only switch; only the final argument, 16, differs.
        return SendDataHelper.sendMessageImpl(context, toUid, MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(), true, 16);

    }

    public static String pareseVideoAndVoice$SwitchToVoiceAndVideo_from$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, String toUid, String dataContent) {
        // Call signals like this one forward the caller's string unchanged to toUid.
        return SendDataHelper.sendMessageImpl(context, toUid, dataContent, true, 17);
    }

    public static String pareseVideoAndVoiceRequest$Requestting_from$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, String toUid, String dataContent) {
        // Same as the request signal, with final argument 18.
        return SendDataHelper.sendMessageImpl(context, toUid, dataContent, true, 18);
    }

    public static String pareseVideoAndVoiceRequest$Abort_from$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, String toUid, String dataContent) {
        // Same forwarding, with final argument 19.
        return SendDataHelper.sendMessageImpl(context, toUid, dataContent, true, 19);
    }

    public static String pareseVideoAndVoiceRequest$Accept_to$a(String _msgFromServer) {
        return _msgFromServer;
    }

    public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, String toUid, String dataContent) {
        // Same forwarding, with final argument 20.
        return SendDataHelper.sendMessageImpl(context, toUid, dataContent, true, 20);
    }

    public static String pareseVideoAndVoiceRequest$Reject_to$a(String _msgFromServer) {
        // Pass-through, like the other call-signal parsers.
        return _msgFromServer;
    }

}
