/*
 * Holds observer classes, each overriding ObserverMain's updateInMain and decoding the argument
 * that its source passes. On a gift arrival, the gift list is loaded and a dialog pops up. On a
 * video or voice call request, the request is rejected while a call is on; otherwise the call or
 * chat screen opens. The chat-screen voice observer runs the call bar's incoming prompt: its
 * accept and reject buttons, a ring timeout and an abort listener. The live-status observer splits
 * a roster change into online and offline callbacks.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rainbowchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.widget.WidgetUtils;

import java.util.Observable;
import java.util.Observer;

/** The observers that the screens hand to the IM message listener and to the roster. */
public class ObserverFactory {

    /** A received gift, Object[]{giftId, GiftInPackageMeta}: the gift pops up over the activity for a moment. */
    public static class ReceivedGiftObserverForCommonUI extends ObserverMain {
        private final Activity activity;

        public ReceivedGiftObserverForCommonUI(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void updateInMain(Observable o, Object arg) {
            // Any argument that is not an Object[] is ignored. Only element 0, the gift id, is
            // read, and nothing is shown once the activity is finishing.
            if (!(arg instanceof Object[]) || activity.isFinishing())
                return;
            String giftId = (String) ((Object[]) arg)[0];
            // The GiftsMeta passes through LoadGiftsMetaAsyncTask, with no progress shown. Its
            // callback looks the id up; an unknown id gives a null gift.
            new GiftsProvider.LoadGiftsMetaAsyncTask(activity).setShowProgress(false)
                    .execute(GiftsProvider.getIntance().getGiftsMeta(false), (Observer) (o2, meta) -> show(((GiftsMeta) meta).getGift(giftId), giftId));
        }

        private void show(Gift gift, String giftId) {
            // Checked again because the lookup ran asynchronously, and the activity may have
            // closed in the meantime.
            if (activity.isFinishing())
                return;
            ImageView image = new ImageView(activity);
            // With a null gift, showGiftDrawable gets a null name and shows a star, and the text
            // falls back to the raw gift id.
            GiftsMeta.showGiftDrawable(activity, image, gift != null ? gift.getRes_drawable_id() : null);
            TextView text = new TextView(activity);
            text.setText(activity.getString(R.string.gift_received, gift != null ? gift.getName() : giftId));
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            // 24dp of padding and a 96dp by 96dp image, converted to pixels for this screen's
            // density.
            int pad = WidgetUtils.dip2px(activity, 24);
            box.setPadding(pad, pad, pad, pad);
            box.addView(image, WidgetUtils.dip2px(activity, 96), WidgetUtils.dip2px(activity, 96));
            box.addView(text);

            Dialog dialog = new Dialog(activity);
            dialog.setContentView(box);
            dialog.show();
            // Grows the image from 20% to full size, about its own centre, over 800 ms.
            ScaleAnimation grow = new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            grow.setDuration(800);
            image.startAnimation(grow);
            // Closes the dialog after 3 s, unless it was already closed or the activity is
            // finishing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (dialog.isShowing() && !activity.isFinishing())
                    dialog.dismiss();
            }, 3000);
        }
    }

    /** A video call request (the caller's uid): the call screen offers to answer, unless a call is on. */
    public static class ViodeoChatRequestObserver extends ObserverMain {
        private final Activity activity;

        public ViodeoChatRequestObserver(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void updateInMain(Observable o, Object arg) {
            String uid = (String) arg;
            if (uid == null)
                return;
            // A call held by IMClientManager means busy: MessageHelper rejects the request, and
            // the local uid is passed along. Otherwise the incoming-video screen opens for the
            // caller.
            IMClientManager imc = MyApplication.getInstance(activity).getIMClientManager();
            if (imc.getCurrentVideoChattingActivity() != null)
                MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(activity, uid, imc.getLocalUserInfo().getUser_uid());
            else
                activity.startActivity(IntentFactory.createVideoCallComeIntent(activity, uid));
        }
    }

    /**
     * A voice call request (the caller's uid) while no chat screen listens: the chat with the caller
     * opens, asking to answer; busy when a call is on.
     */
    public static class RealTimeVoiceChatRequestForNotIntChatUIObserver extends ObserverMain {
        private final Activity activity;

        public RealTimeVoiceChatRequestForNotIntChatUIObserver(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void updateInMain(Observable o, Object arg) {
            String uid = (String) arg;
            if (uid == null)
                return;
            // Busy is judged only by IMClientManager's current call, and the reject sent is the
            // type-34 voice signal. Otherwise the caller's chat intent is started, with true and
            // the current time as its extra arguments.
            if (MyApplication.getInstance(activity).getIMClientManager().getCurrentVideoChattingActivity() != null)
                RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Reject_to$a(activity, uid);
            else
                activity.startActivity(IntentFactory.createChatIntent(activity, uid, true, System.currentTimeMillis()));
        }
    }

    /**
     * A voice call request (the caller's uid) at a chat screen: the screen's call bar asks to answer
     * or decline, until the caller withdraws or the request times out (a missed call). A request
     * from someone else than this chat's friend opens that friend's chat; one while a call is on or
     * another request rings is declined.
     */
    public static class RealTimeVoiceChatRequestObserver extends ObserverMain {
        private final Activity activity;
        private final View layout;
        private final IRealTimeVoiceWrapper wrapper;
        /**
         * Handler on the main looper for the ring timeout, so missed runs on the UI thread and can
         * change the bar.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so that removeCallbacks cancels exactly the pending timeout.
         */
        private final Runnable timeout = this::missed;
        /**
         * Registered with the IM listener only while a request rings. It ends the prompt as missed
         * only when the notified uid is the one ringing, so an abort from any other uid is
         * ignored.
         */
        private final Observer abortObserver = new ObserverMain() {
            @Override
            protected void updateInMain(Observable o, Object arg) {
                if (callingUid != null && callingUid.equals(arg))
                    missed();
            }
        };
        /**
         * Uid of the request now ringing, or null when none rings. Both buttons, the timeout and
         * the abort observer read it.
         */
        private String callingUid;

        public RealTimeVoiceChatRequestObserver(Activity activity, View layoutOfRealTimeVoiceOpr, IRealTimeVoiceWrapper wrapper) {
            this.activity = activity;
            this.layout = layoutOfRealTimeVoiceOpr;
            this.wrapper = wrapper;
            // Accept copies the uid before endPrompt clears it. It then starts the call as the
            // callee, passing -1 so the clock starts at 0.
            layout.findViewById(R.id.realtime_voice_bar_acceptBtn).setOnClickListener(v -> {
                String uid = callingUid;
                endPrompt();
                if (uid != null)
                    wrapper.start(false, uid, -1);
            });
            // The reject signal goes out before endPrompt sets callingUid to null.
            layout.findViewById(R.id.realtime_voice_bar_rejectBtn).setOnClickListener(v -> {
                if (callingUid != null)
                    RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Reject_to$a(activity, callingUid);
                endPrompt();
            });
        }

        @Override
        protected void updateInMain(Observable o, Object arg) {
            String uid = (String) arg;
            if (uid == null || activity.isFinishing())
                return;
            IMClientManager imc = imc();
            // Busy cases are declined at once: a call on this bar, any call held by
            // IMClientManager, or a second caller while one is ringing. A repeated request from
            // the caller already ringing passes through and restarts the timeout.
            if (wrapper.isTalking() || imc.getCurrentVideoChattingActivity() != null || (callingUid != null && !callingUid.equals(uid))) {
                RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Reject_to$a(activity, uid);
                return;
            }
            // When another friend's chat is in front, the caller's chat is opened instead of
            // prompting on this bar.
            String front = imc.getCurrentFrontChattingUserUID();
            if (front != null && !front.equals(uid)) {
                activity.startActivity(IntentFactory.createChatIntent(activity, uid, true, System.currentTimeMillis()));
                return;
            }

            callingUid = uid;
            // Points the IM listener's abort slot at abortObserver, so the caller's withdrawal
            // reaches this prompt; endPrompt clears the slot again.
            imc.getTransDataListener().setRealTimeVoiceCallComeObserver(abortObserver);
            ((TextView) layout.findViewById(R.id.realtime_voice_bar_hintView)).setText(activity.getString(R.string.vv_call_voice_incoming, nameOf(uid)));
            // Prompt mode: accept and reject are shown and hang-up is hidden.
            // RealTimeVoiceWrapper.start switches these back for the call.
            layout.findViewById(R.id.realtime_voice_bar_acceptBtn).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.realtime_voice_bar_rejectBtn).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.realtime_voice_bar_hangupBtn).setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            // Removing first keeps a single pending timeout, so a repeated request rings a full 26
            // s from the latest one.
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, RealTimeVoiceMessageHelper.REQUEST_TIMEOUT_MS);
        }

        private void missed() {
            // Returns when nothing is ringing, so a timeout and an abort arriving together show
            // only one toast.
            if (callingUid == null)
                return;
            WidgetUtils.showToast(activity, activity.getString(R.string.vv_call_missed, nameOf(callingUid)), WidgetUtils.ToastType.INFO);
            endPrompt();
        }

        /**
         * Cancels the timeout, empties the abort slot and forgets the caller. The bar stays
         * visible while a call runs, since the same bar shows the call in progress.
         */
        private void endPrompt() {
            handler.removeCallbacks(timeout);
            imc().getTransDataListener().setRealTimeVoiceCallComeObserver(null);
            callingUid = null;
            if (!wrapper.isTalking())
                layout.setVisibility(View.GONE);
        }

        /**
         * The friend's remark or nickname, or the raw uid when that uid is not in the friends
         * list.
         */
        private String nameOf(String uid) {
            RosterElementEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(uid);
            return friend != null ? friend.getNickNameWithRemark() : uid;
        }

        private IMClientManager imc() {
            return MyApplication.getInstance(activity).getIMClientManager();
        }
    }

    /** A friend went online or offline (the RosterElementEntity). */
    public abstract static class FriendLiveStatusChangeObs extends ObserverMain {
        @Override
        protected void updateInMain(Observable o, Object arg) {
            // RosterElementEntity.setLiveStatus notifies with the entity itself; any other
            // argument is ignored.
            if (!(arg instanceof RosterElementEntity))
                return;
            RosterElementEntity friend = (RosterElementEntity) arg;
            // isOnline is true only for status 1, so every other value is reported through
            // fireOffline.
            if (friend.isOnline())
                fireOnline(friend.getNickNameWithRemark(), friend.getUser_uid());
            else
                fireOffline(friend.getNickNameWithRemark(), friend.getUser_uid());
        }

        /**
         * Subclasses receive the display name (the remark when set) and the uid.
         */
        protected abstract void fireOnline(String friendNickName, String friendUid);

        protected abstract void fireOffline(String friendNickName, String friendUid);
    }
}
