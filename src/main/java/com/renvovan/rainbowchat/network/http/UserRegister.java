/*
 * A plain mutable bean with no validation, so any field may stay null when it is sent. Being
 * Serializable, it can travel in an Intent or Bundle. nickname, user_sex and invalid have setters
 * only: code can fill them in for the request but can't read them back through this class.
 */
package com.renvovan.rainbowchat.network.http;

import java.io.Serializable;

/** The registration form as sent to the server; the field names are the wire names. */
public class UserRegister implements Serializable {
	private String user_uid;
	private String nickname;
	private String user_mail;
	private String user_psw;
	private String user_sex;
	private String invalid;
	private String phone;
	private String nation_code;
	private String verify_code;

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public void setUser_mail(String user_mail) {
		this.user_mail = user_mail;
	}

	public String getUser_psw() {
		return user_psw;
	}

	public void setUser_psw(String user_psw) {
		this.user_psw = user_psw;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}

	public void setInvalid(String invalid) {
		this.invalid = invalid;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNation_code() {
		return nation_code;
	}

	public void setNation_code(String nation_code) {
		this.nation_code = nation_code;
	}

	public String getVerify_code() {
		return verify_code;
	}

	public void setVerify_code(String verify_code) {
		this.verify_code = verify_code;
	}
}
