/*
 * Activity base class that, the first time a subclass is created in a process, posts the app's
 * package name and version name to a check server on a background thread. It closes the activity
 * unless the reply contains "ok". A static flag records a passed check so later activities skip
 * it, while a failed or unfinished check leaves it false, so the next activity checks again.
 * Subclasses also get helpers to confirm quitting, report Wi-Fi or mobile connectivity, and pin or
 * release screen orientation.
 */
package kr.co.beldelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BaseActivity extends Activity {
	/**
	 * Shared by every subclass instance in the process and set only in onPostExecute on the main
	 * thread; it starts false again in a new process, for example after finishDialog kills the
	 * current one.
	 */
	public static boolean isAppChecked = false;
	public static final String ANROID_UTILS_VERSION = "ver. 0.2.1";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set only when a check completes, so an activity created while a check is
		// still running starts a second check.
		if (isAppChecked == false) {
			
			AsynCheckValidateApp asynCheckValidateApp = new AsynCheckValidateApp();
			asynCheckValidateApp.execute();
		}
	}

	/**
	 * 어플을 종료시키는 기능
	 *
	 * @param context
	 */
	public void finishDialog(final Context context) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle("").setMessage("종료 하시겠습니까?")
				.setPositiveButton("종료", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task goes to the back and this activity finishes first; killProcess
						// then ends the whole process, including other activities of the app and
						// the static flag.
						moveTaskToBack(true);
						finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}).setNegativeButton("취소", null).show();
	}

	/**
	 * 네트워크 연결을 확인하고, 네트워크 연결이 되지 않으면 알림창을 닫을 때 화면이 종료되도록 하는 기능
	 * false로 지정하면 접속 중인 망을 메세지로 알려주고, true로 지정하면 메세지를 출력하지 않는다.
	 *
	 * @param msgFlag
	 * @return boolean
	 */
	public boolean checkNetWork(boolean msgFlag) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A network that is still connecting counts as available here.
		boolean isWifiAvail = ni != null && ni.isConnectedOrConnecting();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileAvail = ni != null && ni.isConnectedOrConnecting();
		// msgFlag가 false일 때만 접속 중인 망을 메세지로 알려줌.
		if (isWifiAvail) {
			if (!msgFlag) {
				Toast.makeText(this, "Wi-Fi망에 접속중입니다.", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (isMobileAvail) {
			if (!msgFlag) {
				Toast.makeText(this, "3G망에 접속중입니다.", Toast.LENGTH_SHORT).show();
			}
		}
		// The dialog does not block: the method returns false at once, and the activity finishes
		// only when the user presses the close button.
		if (!isMobileAvail && !isWifiAvail) {
			new AlertDialog.Builder(this)
					.setTitle("알림")
					.setMessage(
							"Wifi 혹은 3G망이 연결되지 않았거나 원활하지 않습니다."
									+ "네트워크 확인후 다시 접속해 주세요!")
					.setPositiveButton("닫기", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();}
					}).show();
			return false;

		} else {
			return true;
		}

	}

	/**
	 * 화면을 고정하는 기능
	 */
	public void mLockScreenRotation() {
		int orientation = getResources().getConfiguration().orientation;

		// Any other orientation value, such as undefined, leaves the requested orientation
		// unchanged.
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/**
	 * 화면을 자동회전으로 바꾸는 기능
	 */
	public void unLockScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}


	 // 서버에 패키지명과 버전을 보내 앱 사용 가능 여부를 확인하고, 실패하면 화면을 종료
	 private class AsynCheckValidateApp extends AsyncTask<Void, Void, Boolean>{
          
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	super.onPostExecute(result);
	        	// Both a null result and false close this screen; only an unboxed true marks the
	        	// app as checked.
	        	if(result!=null && result==true)
	        		isAppChecked = true;
	        	else
	        		finish();
	        }
	        
	        
	        @Override
	        protected Boolean doInBackground(Void... unused) {
	              
	              // Stays false if any exception occurs in the request below, so a network or
	              // server failure closes the screen.
	              boolean isValid=false;
	              
	              String version="";
	              
	              try {      
	              
	                    PackageInfo i = getPackageManager().getPackageInfo(BaseActivity.this.getPackageName(), 0);
	                    version=i.versionName;      
	              
	              } catch (PackageManager.NameNotFoundException e) {      
	              
	                    return false;                      
	              
	              }            
	              
	              // server를 호출하기 위해 전송할 변수 모음       
	              Vector<NameValuePair> vars =new Vector<NameValuePair>();
	              
	              try{      
	              
	                    vars.add(new BasicNameValuePair("packageName", getPackageName()));      
	                    vars.add(new BasicNameValuePair("version", version));            
	                    
	                    
	                    
	                    // server의 경로      
	              
						String urlStr = System.getProperty("checkApp.url", "http://appcheck.example/checkApp/server.php");
	                    
	                    // The endpoint comes from the checkApp.url system property, falling back
	                    // to the built-in address when it is unset.
	                    HttpPost request =new HttpPost(urlStr);            
	              
	                    // 포스트로 변수 전송하기      
	              
	                    UrlEncodedFormEntity entityRequest =new UrlEncodedFormEntity(vars,"UTF-8");
	                    request.setEntity(entityRequest);            
	              
	                    // server로 부터 받은 데이터를 String으로 받기      
	              
	                    ResponseHandler<String> responseHandler =new BasicResponseHandler();
	                    HttpClient client =new DefaultHttpClient();      
	              
	                    // BasicResponseHandler throws for HTTP status 300 or above, so such
	                    // replies reach the catch block and the check fails.
	                    String resultStr = client.execute(request, responseHandler);      
	              
	                    // The match is a case-sensitive substring test: "ok" or "status: ok"
	                    // passes, while "OK" fails.
	                    if(resultStr.trim().contains("ok"))
	                          isValid=true;
	                    else
	                          isValid=false;            
	                    
	              
	              }catch(Exception e){      
	              
	                    e.printStackTrace();      
	              
	              }            
	              
	              return isValid;
	        }            
	        
	  }

}
