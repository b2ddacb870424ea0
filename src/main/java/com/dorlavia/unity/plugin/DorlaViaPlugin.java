package com.dorlavia.unity.plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Static entry points for a Unity bridge. All settings live in static fields, so every dialog
 * opened later reads whatever values were set last.
 */
public class DorlaViaPlugin extends UnityPlayerActivity {
	static final String TAG = "DorlaViaPlugin";

	static String serviceKey;//발급된 키
	static String secretKey;//발급된 키
	static String gameID;//발급된 아이디
	static String gameUUID;//회원 아이디.
	static String gameNickname;//닉네임.
	static String gameLanguage = "auto";//언어코드.
	static String accessToken;
	static int versionCode;//버전 코드.

	/**
	 * Holds values that are already URL-encoded. They are appended raw to the help page's POST
	 * body, so putting a value in any other way skips the encoding.
	 */
	static HashMap<String, String> _helpOptional = new HashMap<String, String>();

	/**
	 * 플레이나누 고객 서비스 접속을 위한 게임 아이디를 설정합니다.
	 * @param gameID 플레이나누로 부터 제공 받은 게임 아이디.
	 */
	public static void setGameID(String gameID) {
		DorlaViaPlugin.gameID = gameID;
	}
	/**
	 * 플레이나누 고객 서비스 접속을 위한 서비스 키값을 설정합니다.
	 * @param serviceKey 플레이나누로 부터 제공 받은 서비스 키값.
	 */
	public static void setServiceKey(String serviceKey) {
		DorlaViaPlugin.serviceKey = serviceKey;
	}
	/**
	 * 플레이나누 고객 서비스 시크릿 키값을 설정합니다.
	 * @param secretKey 플레이나누로 부터 제공 받은 시크릿 키값.
	 */
	public static void setSecretKey(String secretKey) {
		DorlaViaPlugin.secretKey = secretKey;
	}
	/**
	 * 현재 게임에서 서비스되는 회원 고유 아이디를 설정합니다.
	 * @param gameUUID 게임 회원 고유 아이디.
	 */
	public static void setGameUUID(String gameUUID) {
		DorlaViaPlugin.gameUUID = gameUUID;
	}
	/**
	 * 현재 게임에서 서비스되는 회원 별명을 설정합니다.
	 * @param gameNickname 회원 별명.
	 */
	public static void setGameNickname(String gameNickname) {
		DorlaViaPlugin.gameNickname = gameNickname;
	}
	/**
	 * 현재 게임에서 서비스되는 언어 코드를 설정합니다.
	 * @param gameLanguage 게임 언어.
	 */
	public static void setGameLanguage(String gameLanguage) {
		DorlaViaPlugin.gameLanguage = gameLanguage;
	}
	public static void setAccessToken(String accessToken) {
		DorlaViaPlugin.accessToken = accessToken;
	}
	/**
	 * 현재 게임에서 서비스되는 버전 코드를 설정합니다.
	 * @param versionCode 게임 버전 코드.
	 */
	public static void setVersionCode(int versionCode) {
		DorlaViaPlugin.versionCode = versionCode;
	}
	/**
	 * 문의 게시물의 선택 항목값을 설정합니다. 값은 URL 인코딩되어 저장됩니다.
	 * @param key 입력항목.
	 * @param value 입력 값.
	 */
	public static void setHelpOptional(String key, String value) {
		try {
			// Only the value is encoded, not the key. A repeated key overwrites the earlier value.
			// A null value throws here, and the exception is not caught.
			_helpOptional.put(key, URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 현재 게임에서 서비스되는 회원(기기)의 광고 아이디를 획득합니다.
	 */
	public static void AdvertisingID() {
		// The advertising ID lookup blocks, so it runs off the UI thread. The result goes back to
		// the Unity object "DorlaVia" through OnADIDReceive.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String ADID = null;
				// If the lookup threw, adInfo is still null and this catch turns the failure into
				// a null ADID. Unity then gets null rather than no callback at all.
				try {
					ADID = adInfo.getId(); //광고 아이디
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				return ADID;
			}

			@Override
			protected void onPostExecute(String s) {
				UnityPlayer.UnitySendMessage("DorlaVia", "OnADIDReceive", s);
			}
		};
		asyncTask.execute();
	}
	/**
	 * 플레이나누 고객 서비스 홈 화면을 표시합니다.
	 */
	public static void OpenHome() {
		// A Dialog must be built and shown on the UI thread. Unity calls arrive on another thread,
		// so each Open* method posts its work to currentActivity.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
				dialog.setPage("home");
				dialog.show();
			}
		});
	}
	/**
	 * 플레이나누 고객 서비스 포럼을 표시합니다.
	 */
	public static void OpenForum() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
				dialog.setPage("forum");
				dialog.show();
			}
		});
	}
	/**
	 * 플레이나누 고객 서비스 포럼 특정 게시물을 표시합니다.
	 * @param URI 화면에 표시하고자 하는 포럼 게시물 URI.
	 */
	public static void OpenForumView(final String URI) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
				dialog.setPage("forum", URI);
				dialog.show();
			}
		});
	}
	/**
	 * 플레이나누 고객 서비스 문의(새글작성) 게시물을 표시합니다.
	 */
	public static void OpenHelp() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
				// This passes the live shared map, not a copy, so entries set before the dialog
				// runs are included.
				dialog.setPage("help", _helpOptional);
				dialog.show();
			}
		});
	}
	/**
	 * 스크린샷 이미지를 표시하며 이 이미지를 포럼 게시물로 등록할 수 있게 합니다.
	 * @param imageData 스크린샷 이미지 데이터.
	 */
	public static void OpenScreenshot(final byte[] imageData) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DorlaViaWebViewDialog dialog = new DorlaViaWebViewDialog(activity);
				// decodeByteArray returns null for bytes it cannot decode. The screenshot page
				// then posts without an image field. A null array throws inside the runnable.
				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				// The image must be set before setPage, because setPage builds and posts the
				// request right away.
				dialog.setScreenshotImage(image);
				dialog.setPage("screenshot");
				dialog.show();
			}
		});
	}
}
