package com.renvovan.rainbowchat.network.im;

/**
 * The content types of chat messages (MsgBodyRoot.ty, Message.msgType). ChattingListItemTypeManager
 * reads every field by reflection, so this holds only distinct int constants.
 */
public interface MsgType {
	int TYPE_TEXT = 0;
	int TYPE_IMAGE = 1;
	int TYPE_VOICE = 2;
	int TYPE_GIFT$SEND = 3;
	int TYPE_GIFT$GET = 4;
	int TYPE_FILE = 5;
	int TYPE_SHORTVIDEO = 6;
	int TYPE_CONTACT = 7;
	int TYPE_LOCATION = 8;
	int TYPE_REDPACKET = 9;
	int TYPE_SYSTEAM$INFO = 90;
	int TYPE_REVOKE = 91;
	int TYPE_READ = 92;
	int TYPE_REDPACKET$NOTIFY = 95;
}
