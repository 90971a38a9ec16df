/*
 * Wraps the in-app billing service for one item and records a purchase as an unlock file. SetUp
 * binds the service, and the connection callback later fills the shared static mService, so Buy
 * and Use depend on that callback having run; ShutDown unbinds. Buy fetches the item's details and
 * starts a purchase flow for each returned entry, reporting whether the service said it is already
 * owned. KeySave writes an empty file named by a hash of the device id, and Use consumes the owned
 * purchases the service lists.
 */
package jp.co.dorrolix.fmg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill {
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static IInAppBillingService mService = null;

    static ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
	static void SetUp(Activity m) {
		// Clears any old binder first. bindService returns before onServiceConnected runs, so
		// mService stays null until that callback.
		mService = null;
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		m.bindService(serviceIntent, mServiceConn, m.BIND_AUTO_CREATE);
	}
	
	static boolean Buy(Activity m){
		boolean AlreadyOwned = false;

		// Lifts StrictMode thread checks for the calling thread so the blocking service calls
		// below are not flagged.
		StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(tp);
		DebugLog.log(""+mService);
		// アイテムID一覧を用意
      	ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("phase.dualpanefmg.key");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		if (mService != null) {
			// アイテム情報を取得
			Bundle skuDetails = null;
			try {
				skuDetails = mService.getSkuDetails(3, m.getPackageName(), "inapp", querySkus);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// アイテム情報を取得できた場合
			if (skuDetails != null){

				int response = skuDetails.getInt("RESPONSE_CODE");
				Toast.makeText(m, "RESPONSE_CODE-0：" + response,Toast.LENGTH_SHORT).show();

				// 商品情報を取得できた場合
				if (response == 0) {
					// 商品情報
		        	ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		        	// 1商品分
					for (String thisResponse : responseList) {
						try {
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String title = object.getString("title");
							String description = object.getString("description");
							String price = object.getString("price");

							Bundle buyIntentBundle;
							buyIntentBundle = mService.getBuyIntent(3, m.getPackageName(), sku, "inapp", "phaseDualPaneFmgBill");

							int res = buyIntentBundle.getInt("RESPONSE_CODE");
							Toast.makeText(m, "RESPONSE_CODE-1：" + res,Toast.LENGTH_SHORT).show();
							// This is set before the launch, so an exception from the launch,
							// caught just below, does not lose the already-owned result.
							if (res == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) AlreadyOwned = true;
							try {
								// The purchase outcome comes back to the activity's
								// onActivityResult under the request code R.integer.BILL_REQUEST.
								m.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), R.integer.BILL_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			M.Ctoast("GooglePlayを\n利用出来ません。");
		}
		return AlreadyOwned;
	}
	
	/**
	 * If mService is still null, the first call throws and the catch-all swallows it, as it does
	 * any JSON or service error.
	 */
	static void Use(Activity m){
	        try {
	            Bundle ownedItems = mService.getPurchases(3, m.getPackageName(), "inapp", null);
	            int response = ownedItems.getInt("RESPONSE_CODE");
	            if (response == 0) {
	                ArrayList ownedSkus =
	                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	                ArrayList<String>  purchaseDataList =
	                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	                ArrayList  signatureList =
	                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	                String continuationToken =
	                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

	                for (int i = 0; i < purchaseDataList.size(); ++i) {
	                    String purchaseData = purchaseDataList.get(i);
	                    JSONObject object = new JSONObject(purchaseData);
	                    String productId1 = object.getString("productId");
	                    String token = object.getString("purchaseToken");
	                    // データ詐称の確認は省略
	                    
	                    // 商品消費（消費可能商品）
	                    if (mService.consumePurchase(3, m.getPackageName(), token) != 0) {
	                        // 消費に失敗した場合のエラー表示
	                        Toast.makeText(m, "消費エラー：" + purchaseData, Toast.LENGTH_LONG).show();
	                    }
	                }

	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	}

	/**
	 * Call only after SetUp on the same activity, because unbinding a connection that context
	 * never bound throws.
	 */
	static void ShutDown(Activity m){
		if (mServiceConn != null) {
			m.unbindService(mServiceConn);
		}
	}
	/**
	 * With no device id, no file is written and G.free is set false. The file is empty, so only
	 * its name carries the key. On IOException no message is shown. s picks the thanks for a new
	 * purchase over the already-owned text.
	 */
	static void KeySave(Activity m, boolean s){
		String id = Settings.Secure.getString(m.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(id == null){
			G.free = false;
			return;
		}
		String eid = enCrypt(id,11);
		
		File p = new File(G.keypath);
		if(!p.exists())p.mkdirs();

		DebugLog.log(G.keypath + eid);
		try {
			FileOutputStream fos = new FileOutputStream(G.keypath + eid);
			fos.close();
			M.mesgDB(m,(s ? "ご購入、ありがとうございました。" : "既にご購入済みです。") + "\n\n登録Keyを保存しました。\n次の起動時から機能制限が解除されます。");

		} catch (IOException ignored) {
		}
	}

    public static String enCrypt(final String src, final int key) {
        long result = 0;
        // Reads at most the first 17 characters (indices 0 to 16) as base-key digits, using char %
        // key. For "ab" with key 11: 97 % 11 = 9, then 9 * 11 + 98 % 11 = 109, giving "109". An
        // empty string gives "0". With key 11 the value stays below 11^17, which fits in a long.
        final int len = (src.length() - 1) > 16 ? 16 : src.length() - 1;

        // --  計算処理  --//
        for (int i = 0; i <= len; i++) {
            result = result * key + ((int) src.charAt(i) % key);
        }
        
        return String.valueOf(result);
    }
}
