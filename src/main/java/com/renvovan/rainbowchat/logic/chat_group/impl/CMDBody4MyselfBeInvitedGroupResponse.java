package com.renvovan.rainbowchat.logic.chat_group.impl;

import com.google.gson.Gson;
import com.normerex.network.bean.GroupEntity;

/**
 * 当"我"被邀请到某个群时服务端返回的结果的body数据格式。本类是在群组类
 * {@link com.normerex.network.bean.GroupEntity}的基础上扩展的数据，本类的解析交由Gson工具类自动化解析。
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity {
	/** 被邀请加入该群的用户uid */
	private String inviteBeUid = null;
	/** 被邀请加入该群的用户昵称 */
	private String initveBeNickName = null;

	public String getInviteBeUid() {
		return inviteBeUid;
	}

	public CMDBody4MyselfBeInvitedGroupResponse setInviteBeUid(String inviteBeUid) {
		this.inviteBeUid = inviteBeUid;
		return this;
	}

	public String getInitveBeNickName() {
		return initveBeNickName;
	}

	public CMDBody4MyselfBeInvitedGroupResponse setInitveBeNickName(String initveBeNickName) {
		this.initveBeNickName = initveBeNickName;
		return this;
	}

	/**
	 * 静态工厂方法，将GroupEntity数据值拷到新生成的{@link CMDBody4MyselfBeInvitedGroupResponse}对象中。
	 * 
	 * @param groupEntity 被拷贝的对象
	 * @return 拷贝成功后的新对象，传入null时返回null
	 */
	public static CMDBody4MyselfBeInvitedGroupResponse copyFrom(GroupEntity groupEntity) {
		CMDBody4MyselfBeInvitedGroupResponse dto = null;
		if(groupEntity != null) {
			// Round-trips through JSON so that every field Gson serialises on GroupEntity is
			// copied without listing them one by one. The two invite fields have no source value
			// and stay null until their setters are called.
			dto = new Gson().fromJson(new Gson().toJson(groupEntity), CMDBody4MyselfBeInvitedGroupResponse.class);
		}
		return dto;
	}
}
