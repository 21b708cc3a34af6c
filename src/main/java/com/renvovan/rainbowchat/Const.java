/*
 * Holds constants shared by the UI: working-directory paths, server addresses, size and time
 * limits, paging sizes and chat type codes. Directory paths are built from one root and upload or
 * download addresses from one HTTP root, so changing a root moves everything built on it.
 * BASE_URL, the HTTP root and IM_SERVER_PORT read their ports from MyApplication.getInstance2()
 * when a non-constant field of this interface is first read, so that instance must be ready by
 * then. Every server address here points at the loopback host 127.0.0.1.
 */
package com.renvovan.rainbowchat;

/**
 * UI层用到的常量统一放在这里。
 * 
 */
public interface Const 
{
	/**
	 * 程序中所使用的工作目录及各子目录的相对路径。
	 */
	public static final String DIR_KCHAT_WORK_RELATIVE_ROOT = "/rainbowchatx_pro"; 
	/**
	 * Each sub-directory is the root plus a fixed suffix; for example, the root
	 * "/rainbowchatx_pro" gives the photo directory "/rainbowchatx_pro/photo".
	 */
	public static final String DIR_KCHAT_PHOTO_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/photo"; 
	
	/**
	 * The two voice directories differ: the "/pvoice" suffix here and the "/voice" suffix on the
	 * next line.
	 */
	public static final String DIR_KCHAT_PVOICE_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/pvoice"; 
	public static final String DIR_KCHAT_SENDVOICE_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/voice"; 
	
	/**
	 * Short videos get their own directory, next to the image and file directories below.
	 */
	public static final String DIR_KCHAT_SHORTVIDEO_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/shortvideo"; 
	
	public static final String DIR_KCHAT_IMG_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/img"; 
	public static final String DIR_KCHAT_FILE_RELATIVE_DIR = DIR_KCHAT_WORK_RELATIVE_ROOT+"/file"; 
	
	/** 数据请求用的接口根地址 */
		public static final String BASE_URL = "http://127.0.0.1:"+ MyApplication.getInstance2().getPort83()+"/api/";
		/**
		 * The HTTP root uses getPort82 and ends in "/", while BASE_URL uses getPort83 and adds
		 * "/api/"; both are fixed at interface initialization and do not follow later port
		 * changes.
		 */
		public static final String HTTP_SERVER_ROOT_URL = "http://127.0.0.1:"+MyApplication.getInstance2().getPort82()+"/";

	/** IM聊天服务器IP或域名 */
    public static final String IM_SERVER_IP = "127.0.0.1";
	
	/** IM聊天服务器端口 */
	public static final int IM_SERVER_PORT = MyApplication.getInstance2().getPort9903();

	public static final String HTTP_COMMON_CONTROLLER_URL = HTTP_SERVER_ROOT_URL;
	
	/** 上传头像请求地址 */
	public static final String AVATAR_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"UserAvatarUploader";
	
	/** 上传群头像请求地址 */
	public static final String GROUP_AVATAR_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"FileUploader4Web";
	
	/** 下载用户头像请求地址 */
	public static final String AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"UserAvatarDownloader";
	
	/** 聊天消息中的图片上传请求地址 */
	public static final String MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"MsgImageUploader";
	
	/** 聊天消息中的语音消息上传请求地址 */
	public static final String VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"MsgVoiceUploader";
	
	/** 我的相册照片上传请求地址 */
	public static final String MY$PHOTO_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"MyPhotoUploder";
	
	/** 我的语音上传请求地址 */
	public static final String MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"MyVoiceUploader";
	
	/** 共用的二进制文件“下载”请求地址 */
	public static final String BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"BinaryDownloader";
	
	/** 上传文件请求地址 */
	public static final String BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"BigFileUploader";
	
	/** 下载文件请求地址 */
	public static final String BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"BigFileDownloader";

	/**
	 * Short video upload address; the three after it follow the same root-plus-name pattern for
	 * video download and for thumbnail upload and download.
	 */
	public static final String SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"ShortVideoUploader";

	public static final String SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"ShortVideoDownloader";

	/**
	 * Thumbnail addresses are separate from the video ones, so a video and its thumbnail go to
	 * different controllers.
	 */
	public static final String SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"ShortVideoThumbUploader";

	public static final String SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"ShortVideoThumbDownloader";

	/** 上传位置模拟图请求地址 */
	public static final String LOCATION_PREVIEW_UPLOADER_CONTROLLER_URL_ROOT = HTTP_COMMON_CONTROLLER_URL+"LocationPreviewUploader";

	/** 英文注册协议 */
	public static final String RBCHAT_REGISTER_AGREEMENT_EN_URL = BASE_URL +"index/getAgreement/type/service";
	
	/** 中文注册协议 */
	public static final String RBCHAT_REGISTER_AGREEMENT_CN_URL = BASE_URL +"index/getAgreement/type/service";

	/** 英文隐私协议 */
	public static final String RBCHAT_PRIVACY_EN_URL = BASE_URL +"index/getAgreement/type/privacy";
	/** 中文隐私协议 */
         public static final String RBCHAT_PRIVACY_CN_URL = BASE_URL +"index/getAgreement/type/privacy";

	/** RainbowChat Q&A(中文) */
	public static final String RBCHAT_QNA_CN_URL = HTTP_COMMON_CONTROLLER_URL+"clause/qna_cn.html";

	/** RainbowChat Q&A(英文) */
	public static final String RBCHAT_QNA_EN_URL = HTTP_COMMON_CONTROLLER_URL+"clause/qna.html";
	/** RainbowChat官方网站 */
	public static final String RBCHAT_OFFICAL_WEBSITE = "http://www.chat.example";

	/** RainbowChat官方邮箱 */
	public static final String RBCHAT_OFFICAL_MAIL = "contact@chat.example";

    /**
     * 本地头像文件保存目录下所有图像文件的最大字节数（ 2 MB ）.
     */
    public static final long LOCAL_AVATAR_FILE_DATA_MAX_LENGTH =  2 * 1024 * 1024;
    
    /**
     * 聊天用的本地图片文件保存目录下所有图像文件的最大字节数（ 2 MB ）.
     */
    public static final long LOCAL_IMAGE_FILE_DATA_MAX_LENGTH =  2 * 1024 * 1024;
    
    /**
     * 聊天用的本地语音文件保存目录下所有语音文件的最大字节数（ 1 MB ）.
     */
    public static final long LOCAL_VOICE_FILE_DATA_MAX_LENGTH =  1 * 1024 * 1024;
    
    /**
     * Counted in milliseconds: 10*1000 = 10000 ms. CHATTING_MESSAGE_CAN_BE_REVOKE_TIME counts
     * minutes, CHATTING_MESSAGE_SHOW_TIME_INTERVAL counts milliseconds, and the length limits
     * count bytes, e.g. 2*1024*1024 = 2097152.
     */
    public static final int SHORT_VIDEO_RECORD_MAX_TIME =  10*1000; //10秒，10S

    /**
     * 本地我的相册照片文件保存目录下所有图像文件的最大字节数（ 3 MB ）.
     */
    public static final long LOCAL_PHOTO_FILE_DATA_MAX_LENGTH = 3 * 1024 * 1024;
    
    /**
     * 本地我的语音文件保存目录下所有语音文件的最大字节数（ 1 MB ）.
     */    
    public static final long LOCAL_PVOICE_FILE_DATA_MAX_LENGTH = 1 * 1024 * 1024;
    
    /**
     * 头像图片本地保存时的压缩品质.
     */
    public static final int LOCAL_AVATAR_IMAGE_QUALITY = 75;
    
    /**
     * 无实时语音/视频功能构建开关。
     */
    public static final boolean NO_REAL_TIME_VOICE$VEDIO_SERVICE = false;
    
    /**
     * 主界面上“更多”对话框中每页的行数（每行可以放多个功能按钮）.
     */
    public static final int MORE_FUNCTIONS_PAGER_EVERY_PAGE_LINES = 2;
    
    /**
     * 主界面上“更多”对话框中每行放的功能按钮数.
     */
    public static final int MORE_FUNCTIONS_PAGER_EVERY_PAGE_COLUMNS = 4;
    
    /**
     * 发文件最大数据量，用于控制可发送的文件最大数据量.
     */
    public static final long SEND_FILE_DATA_MAX_LENGTH = 25 * 1024 * 1024; //最大25M

    /** 聊天界面中因系统原因而强制在时间气泡中加入时间信息的时间间隔 */
    public static final int  CHATTING_MESSAGE_SHOW_TIME_INTERVAL = 120000; // 120秒，2分钟
    
    /** 聊天界面中允许撤消消息发送的最大时长 */
    public static final int CHATTING_MESSAGE_CAN_BE_REVOKE_TIME = 2;// 2分钟
    
    /**
     * sqlite中为每个好友存放的近n条聊天记录.
     */
    public static final int SQLITE_CHAT_MESSAGE_SOTRE_RANGE = 15;
    
    /**
     *  “虚拟礼物”工具集合对话框中每页放的图标数.
     */
    public static final int GIFTS_TOOLS_PAGER_EVERY_PAGE_NUM = 8;
    
    /**
     * 支持发送的最大短视频大小（50M）
     */
    public static final long SEND_SHORT_VIDEO_DATA_MAX_LENGTH = 50 * 1024 * 1024;

    /**
     * 聊天类型：好友聊天
     */
    public static final String CHAT_TYPE_FREIDN$CHAT = String.valueOf(0);

    /**
     * 聊天类型：临时聊天
     */
    public static final String CHAT_TYPE_GUEST$CHAT = String.valueOf(1);

    /**
     * 聊天类型：群聊
     */
    public static final String CHAT_TYPE_GROUP$CHAT = String.valueOf(2);

}
