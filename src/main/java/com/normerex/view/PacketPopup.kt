/*
 * Wraps a focusable PopupWindow around an inflated layout and fills it with the sender's avatar
 * and the packet parsed from the message text as RedPacket JSON. The open button disables itself
 * and starts claim. Claim sends the packet id through the app's HTTP service on a background task.
 * Any reply closes the popup and opens PacketInfoActivity, while onPostExecuteFailImpl keeps the
 * popup and makes the button usable again.
 */
package com.normerex.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.normerex.ToastMessage
import com.normerex.activity.wallet.PacketInfoActivity
import com.normerex.network.ErrorCode
import com.normerex.network.request.GetPacketRequest
import com.normerex.network.response.BaseResponse
import com.renvovan.rainbowchat.R
import com.renvovan.rainbowchat.logic.chat_root.model.Message
import com.renvovan.rainbowchat.logic.chat_root.model.RedPacket
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper
import com.renvovan.rainbowchat.network.http.HttpServiceFactory4AJASONImpl
import com.renvovan.rainbowchat.network.http.RestIds
import com.selsatec.android.widget.DataLoadingAsyncTask
import com.selsatec.framework.dto.DataFromClient
import com.selsatec.framework.dto.DataFromServer

/**
 * The red packet of a chat message (type 9): who sent it and the blessing, and a button that
 * claims a share on the server (once per popup). Then the packet's details open; they open too when
 * the server refuses (already claimed, nothing left), after its reason is shown.
 */
class PacketPopup(private val activity: Activity, msg: Message) {
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.popup_packet, null)
    /**
     * The true makes the popup focusable, so it takes the keyboard and back key while shown.
     */
    private val popup = PopupWindow(contentView,
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    /**
     * Null when msg.text is null or empty; then the name falls back to the sender's and claim
     * sends nothing. Malformed JSON throws here, while the popup is built.
     */
    private val packet: RedPacket? = Gson().fromJson(msg.text, RedPacket::class.java)

    init {
        // A non-null background lets PopupWindow close on outside touches on older platform
        // versions; transparent keeps the layout's own look.
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isOutsideTouchable = true
        Glide.with(activity)
            .load(AvatarHelper.getUserAvatar(msg.senderId))
            .error(R.mipmap.default_avatar)
            .circleCrop()
            .into(contentView.findViewById<ImageView>(R.id.packet_popup_avatarView))
        // The packet's src_user wins, and the message's display name is used only when the packet
        // or that field is null.
        contentView.findViewById<TextView>(R.id.packet_popup_nameView).text =
            activity.getString(R.string.packet_popup_from, packet?.src_user ?: msg.senderDisplayName)
        contentView.findViewById<TextView>(R.id.packet_popup_notesView).text = packet?.notes
        val btnOpen = contentView.findViewById<Button>(R.id.packet_popup_openBtn)
        btnOpen.setOnClickListener {
            // Disabled before the request, so repeated taps send one claim. When claim returns
            // early for lack of an id, the button stays disabled.
            btnOpen.isEnabled = false
            claim(btnOpen)
        }
    }

    /**
     * Not inherited from PopupWindow on purpose: its IBinder overload would make Java calls that
     * pass findViewById's result ambiguous.
     */
    fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) = popup.showAtLocation(parent, gravity, x, y)

    fun dismiss() = popup.dismiss()

    private fun claim(btnOpen: Button) {
        val packetId = packet?.reb_packet_id ?: return
        object : DataLoadingAsyncTask<String, Int, DataFromServer>(activity) {
            override fun doInBackground(vararg params: String?): DataFromServer? {
                // The id is three dash-separated integers, read in order as processor, job
                // dispatch and action id. Any other shape throws on the background thread.
                val ids = RestIds.OPEN_RED_PACKET.split("-")
                // params[0] is the GetPacketRequest JSON handed to execute below.
                val dfc = DataFromClient.n()
                    .setProcessorId(ids[0].toInt())
                    .setJobDispatchId(ids[1].toInt())
                    .setActionId(ids[2].toInt())
                    .setNewData(params[0])
                return HttpServiceFactory4AJASONImpl.getInstance().getDefaultService().sendObjToServer(dfc)
            }

            override fun onPostExecuteImpl(result: Any?) {
                // Gson gives null for a null result, which counts as a refusal below.
                val answer = Gson().fromJson(result?.toString(), BaseResponse::class.java)
                if (answer == null || answer.code != 0)
                    // The toast shows ErrorCode's text for the code if it has one, else the
                    // server's msg, and with no readable answer a fixed refusal string. Code 0
                    // shows nothing.
                    ToastMessage.show(answer?.let { ErrorCode.getErrorDesc(it.code) ?: it.msg }
                        ?: activity.getString(R.string.packet_popup_refused))
                // Runs for accepted and refused replies alike, so a refused claim still shows the
                // packet's details.
                dismiss()
                PacketInfoActivity.startActivity(activity, packetId)
            }

            /**
             * The popup stays open and the button is enabled for another try.
             */
            override fun onPostExecuteFailImpl(result: Any?) {
                ToastMessage.showError()
                btnOpen.isEnabled = true
            }
        }.execute(Gson().toJson(GetPacketRequest(packetId)))
    }
}
