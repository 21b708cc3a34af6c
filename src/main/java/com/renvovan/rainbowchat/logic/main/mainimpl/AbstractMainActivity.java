/*
 * Base activity for the main screens: it binds the local GeniusService and manages the observers
 * for incoming voice and video calls. onCreate first runs the app health check, and stops there if
 * the app is in the abnormal state. Otherwise it registers with AppManager and binds through the
 * application context. onResume installs this activity's two call-request observers into the
 * shared data listener. onDestroy removes them only if they are still this activity's own, then
 * unbinds and deregisters. QR scan results delivered to onActivityResult are passed on to
 * QRCodeScanActivity.
 */
package com.renvovan.rainbowchat.logic.main.mainimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.ActivityRoot;
import com.king.zxing.CameraScan;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ObserverFactory;
import com.renvovan.rainbowchat.logic.main.LoginActivity;
import com.renvovan.rainbowchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rainbowchat.service.GeniusService;

import java.util.Observer;

/**
 * 封装各主页面对应的Activity实现基类，负责服务的绑定及相关观察者的声明周期管理。
 */
public class AbstractMainActivity extends ActivityRoot { 
	private static final String TAG = "AbstractMainActivity";

	/** 处理语音、视频聊天时的接收到对方呼叫请求的 观察者 */
	private Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);

	/** 处理不在聊天界面时被对方发起实时语音呼叫时的观察者 */
	private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = new ObserverFactory.RealTimeVoiceChatRequestForNotIntChatUIObserver(this);
 
	/** 关联的本地服务实例 */
	private GeniusService boundService;
    
    /** 服务的连接实例 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The cast assumes the service hands back its LocalBinder, which only works when the
		// binding stays in the same process.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.
			boundService = ((GeniusService.LocalBinder)service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed. Because it is running in our same process, we should never see this happen.
			boundService = null;
		}
	};
    
    
    //////////////////////////////////////////////////////////////////////////// 生命周期方法重载 START /////////
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the check reports the abnormal state, the restart has already been launched and
		// this activity finished, so registration and binding are skipped. The later onDestroy
		// still calls doUnbindService, which catches the exception from unbinding a connection
		// that was never bound.
		if(appHearthCheckInvalid())
			return;
		
		AppManager.getAppManager().addActivity(this);

		// 启动服务的绑定
		doBindService();
	}
	
	/**
	 * Observers are installed again on every resume because the listener holds one observer of
	 * each kind, and another main activity may have replaced them while this one was in the
	 * background.
	 */
	@Override
	protected void onResume() { 
		// 把当前Activity界面的视频/语音呼入观察者设置到数据监听器中，以便呼入事件发生时能通知到这里
		initObservers();

		super.onResume();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//【1】扫码结果回调
		if (resultCode == RESULT_OK && data != null) {
			// Only request code 1016 with RESULT_OK and non-null data is treated as a scan result;
			// every other result is ignored here.
			if(requestCode == 1016){
				String result = CameraScan.parseScanResult(data);

				Log.v(TAG, "2维码扫码结果：" + result);
				QRCodeScanActivity.processQRCodeScanResult(this, result);
			}
		}
    }
    
    //////////////////////////////////////////////////////////////////////////// 生命周期方法重载 END /////////
    
	private void initObservers(){
		// 设置视频聊天呼入时的观察者
		MyApplication.getInstance(this).getIMClientManager()
			.getTransDataListener().setViodeoChatRequestObserver(viodeoChatRequestObserver);
		// 设置在非实时语音聊天UI时有人发起实时语音聊天的呼入时的观察者
		MyApplication.getInstance(this).getIMClientManager()
			.getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(realTimeVoiceChatRequestForNotIntChatUIObserver);
	}
	
	private void clearObservers(){
		// Only this Activity's own observers are removed: another main Activity in front may have
		// set its own since.
		// 移除视频聊天呼入时的观察者
		if(MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getViodeoChatRequestObserver() == viodeoChatRequestObserver)
			MyApplication.getInstance(this).getIMClientManager()
				.getTransDataListener().setViodeoChatRequestObserver(null);
		// 移除在非实时语音聊天UI时有人发起实时语音聊天的呼入时的观察者
		if(MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getRealTimeVoiceChatRequestForNotIntChatUIObserver() == realTimeVoiceChatRequestForNotIntChatUIObserver)
			MyApplication.getInstance(this).getIMClientManager()
				.getTransDataListener().setRealTimeVoiceChatRequestForNotIntChatUIObserver(null);
	}

    /**
     * 检查APP是否处于“异常现场”，
     * <br>如遇到“异常现场”，则立即执行异常重启逻辑（跳转到启动入口界面并退出当前APP流程）。
     * @return true表示检测到异常现场，当前Activity已被结束
     */
    private boolean appHearthCheckInvalid()
    {
    	// invalid is set to true only at the end of the restart branch, so an exception anywhere
    	// in the check leaves the method returning false.
    	boolean invalid = false;
    	try
    	{
			String caseName = this.getClass().getSimpleName();

			// The value -1 in MyApplication.appHearthCheckFlag marks the abnormal state; any other
			// value leaves the activity to start normally.
			if(MyApplication.appHearthCheckFlag == -1){
				Log.w(TAG, "【APP异常现场检查-主】已在"+caseName+"中检测到APP异常现场，马上进入异常重启逻辑（即接力跳转到闪屏入口界面【第2/2步】）。。。");
				// 跳转到launch入口界面
				Context ct = MyApplication.getInstance2();
				// The start uses the application context, not this activity, so
				// FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP clears any existing copy of the
				// launch screen above its task entry.
				Intent intent = ct.getPackageManager().getLaunchIntentForPackage(ct.getPackageName());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				ct.startActivity(intent);

				// The exit routine and finish run only after the relaunch has been requested.
				LoginActivity.systemExit(ct, false);
				finish();

				invalid = true;
			}else{
				Log.d(TAG, "【APP异常现场检查-主】在"+caseName+"中未检测到APP异常现场，什么也不需要做！（MyApplication.appHearthCheckFlag="+MyApplication.appHearthCheckFlag+"）");
			}
		}
    	catch (Exception e)
    	{
    		Log.w(TAG, e);
		}

    	return invalid;
    }
	
	/*** 绑定服务 */
	protected void doBindService() {
		// Binding and unbinding must use the same context and connection, which doUnbindService
		// does. BIND_AUTO_CREATE creates the service if it is not already running.
		getApplicationContext().bindService(new Intent(this.getApplicationContext(), GeniusService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/*** 解绑服务 */
    protected void doUnbindService() {
        try{
			getApplicationContext().unbindService(serviceConnection);
        }
        catch (Exception e)
        {
            Log.w(TAG, e);
        }
    }
	
    @Override
	protected void onDestroy() {
		// Observers are cleared first, then the service is unbound and the activity deregistered,
		// all before the superclass teardown.
		Log.i(TAG , "onDestroy？");
		
		// 当activity被destory时，一定要设置listeners为null，否则内存泄露！
		clearObservers();

		// 解绑服务
		doUnbindService();
		
		// 移除当前页方便管理
		AppManager.getAppManager().removeActivity(this);
		
		super.onDestroy();
	}
}
