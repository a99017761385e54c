/*
 * Bridges Google Play in-app billing to a Unity game through one shared instance that holds the
 * Android context and an IabHelper, and reports outcomes to a Unity object by name through
 * UnitySendMessage. init must come first, since it stores the context and creates the main-thread
 * handler; setUpIabHelper then builds and starts the helper and, on success, queries purchases
 * already owned. Inventory queries and purchases both end in listeners that send each purchase's
 * JSON to Unity as "PayForProductResult" and then start consuming it. The host activity must
 * forward onActivityResult so a purchase can complete, and call onDestroy to dispose the helper.
 */
package com.RenvoZa.Payment.GooglePay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.RenvoZa.Payment.GooglePay.util.IabHelper;
import com.RenvoZa.Payment.GooglePay.util.IabResult;
import com.RenvoZa.Payment.GooglePay.util.Inventory;
import com.RenvoZa.Payment.GooglePay.util.Purchase;
import com.RenvoZa.Rummy.GlobalRequestCode;
import com.RenvoZa.Rummy.TFDebugLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IABGooglePlay{
	
	final static String TAG="IABGooglePlay";
	
	static boolean bDebug = true;
    /**
     * Handler() binds to the looper of the thread that constructs it, so init has to run on the
     * main thread for runOnMainThread to reach that thread.
     */
    protected static Handler sMainThreadHandler = null;
    
    private static IABGooglePlay instance = null;
    Context mContext;
    
    public static IABGooglePlay getInstance()
    {
    	if(instance==null)
    	{
    		instance = new IABGooglePlay();
    	}
    		
    	return instance;
    	
    }
    
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage in this class; it keeps
     * this default until SetBindingGameObjectName replaces it.
     */
    String bindingGameObjectName = "GoogleCloudMessageService";

    public void init(Context act)
    {
        mContext = act;      
        if(sMainThreadHandler == null)
            sMainThreadHandler = new Handler();
    }
    
    public void SetBindingGameObjectName(String name)
    {
        bindingGameObjectName = name;
    }

	
	private Context getContext()
	{
		return mContext;
	}

	private Activity getActivity()
	{
		// Casts the context given to init, so it throws ClassCastException if that context was not
		// an Activity; the purchase flow and the runOnMainThread fallback both depend on it.
		return (Activity)mContext;
	}
	
	
    public void runOnMainThread(Runnable action)
    {
        // The fallback is reached only before init has created the handler, and it then needs
        // mContext to be a non-null Activity.
        if(sMainThreadHandler != null)
            sMainThreadHandler.post(action);
        else
            getActivity().runOnUiThread(action);
    }
	
    public void setUpIabHelper(Hashtable<String, String> cpInfo)
    {
        try
        {
            // A null cpInfo throws here and is logged by the outer catch; exceptions inside the
            // posted runnable happen after this method returns and are not caught by it.
            final String appKey = cpInfo.get("GooglePlayAppKey");
        
            runOnMainThread(new Runnable(){
                @Override
                public void run() {

                    TFDebugLog.d(TAG,"Creating IAB helper.");
                		// mHelper is set only when this runnable runs, so calls made before then
                		// hit a null helper and land in their own catch blocks.
                		mHelper = new IabHelper(getContext(), appKey);
                    TFDebugLog.d(TAG,"Starting setup.");
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    	                    public void onIabSetupFinished(IabResult result) {
    	                        TFDebugLog.d(TAG,"Setup finished.");	
    	                        // On failure Unity receives "failure" and no inventory query
    	                        // starts.
    	                        if (!result.isSuccess()) {
    	                            // Oh noes, there was a problem.
    	                            TFDebugLog.d(TAG,"Problem setting up in-app billing: " + result);
    	                            UnityPlayer.UnitySendMessage(bindingGameObjectName, "GooglePayInitFinish", "failure");
    	                            return;
    	                        }
    
    	                        TFDebugLog.d(TAG,"Setup successful. Querying inventory.");
                            runOnMainThread(new Runnable(){
                                @Override
                                public void run() {
    	                            try{
                                    // Unity gets "success" before the owned-purchase query starts,
                                    // so a query that then throws is only logged and Unity is not
                                    // told.
                                    UnityPlayer.UnitySendMessage(bindingGameObjectName, "GooglePayInitFinish", "success");
    	                            	mHelper.queryInventoryAsync(mGotInventoryListener);
    	                            }
    	                            catch(Exception e)
    	                            {
    	                            	TFDebugLog.d(TAG, "Please retry in a few seconds.");
    	                            }
                                }
                            });
    	                    }
    	                });
    				}
                });
        }

        catch (Exception ex) {
            TFDebugLog.e(TAG, "Developer info is wrong!", ex);
        }
    }
	   	
	/**
	 * products is a "&&"-separated SKU list with empty pieces dropped: "a&&&&b&&" splits to
	 * ["a","","b"] and becomes ["a","b"]. Unlike the List overload, an empty result still queries;
	 * with no network nothing runs and Unity receives no callback.
	 */
	public void queryInventoryAsyc (String products)
	{
		TFDebugLog.d(TAG, "queryInventoryAsyc invoked " + products);
		if(networkReachable())
		{
			String[] productArray = products.split("&&");
			List<String> tproductInfoList = new ArrayList<String>();
			
			for(String str : productArray)
			{
				if(!str.isEmpty())
				{
					tproductInfoList.add(str);
				}
			}
			
			final List<String> productInfoList = tproductInfoList;		
			
			runOnMainThread(new Runnable(){
	                @Override
	                public void run() {
	                	try{
	                		// true asks the helper for SKU details of the listed items as well,
	                		// and null means no subscription SKUs.
	                		mHelper.queryInventoryAsync(true, productInfoList, null, mGotInventoryListener);
	                	}
	                  catch (Exception ex)
	                  {
	                  	TFDebugLog.d(TAG, "Please retry in a few seconds.");
	                  }
	            }
	        });
		}
	}
	
	public void queryInventoryAsyc (List<String> products)
	{
		TFDebugLog.d(TAG, "queryInventoryAsyc invoked ");
			
		// Skips the query when the list is empty or there is no network, with no callback to Unity
		// in either case.
		if(networkReachable() && products.size()>0)
		{
			final List<String> productInfoList = products;		
			
			runOnMainThread(new Runnable(){
	                @Override
	                public void run() {
	                	try{
	                		mHelper.queryInventoryAsync(true, productInfoList, null, mGotInventoryListener);
	                	}
	                catch (Exception ex)
	                {
	                	TFDebugLog.d(TAG, "Please retry in a few seconds.");
	                }
	            }
	        });
		
		}
			
	}
		
	
	 /**
	  * Reads the product id from "IAPId" and passes "IAPSecKey" as the developer payload; the
	  * outcome comes back through onActivityResult into mPurchaseFinishedListener.
	  */
	 public void payForProduct(Hashtable<String, String> productInfo)
	{
		 if(networkReachable())
		{
			final Hashtable<String,String> product = productInfo;
			runOnMainThread(new Runnable(){
			 @Override
	         public void run() {
				String productId = product.get("IAPId");
				TFDebugLog.d(TAG, productId);
				String skuAuthCode = product.get("IAPSecKey");
				
				try{
					mHelper.launchPurchaseFlow(getActivity(), 
												productId,
												GlobalRequestCode.TF_GOOGLE_PAYMENT_CODE,
												mPurchaseFinishedListener, 
												skuAuthCode);
					}
				catch (Exception ex)
				{
					TFDebugLog.d(TAG, "Please retry in a few seconds.");
					// Releases the helper's in-progress marker after a failed launch so a later
					// query or purchase can start.
					mHelper.flagEndAsync();
				}
				}		
	        });
		}
	}
	 	
	 // Listener that's called when we finish querying the items and subscriptions we own
	 IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	 TFDebugLog.d(TAG,"Query inventory finished.");
        	
        	// mHelper is null after onDestroy, so callbacks arriving later are dropped.
        	if (mHelper == null) 
        		return;
        	
        	// Is it a failure?
        	if (result.isFailure()) {
        		TFDebugLog.d(TAG,"Failed to query inventory: " + result);
        		return;
        	}
        	
        	List<Purchase> purchases = inventory.getAllPurchases();
        	if(purchases.size() > 0)
        	{
        		try {
                		// Each purchase is posted to Unity and then handed to consumeAsync; an
                		// IabAsyncInProgressException ends the loop, so purchases after it are
                		// neither reported nor consumed in this pass.
                		for (final Purchase purchase : purchases)
                		{
                			runOnMainThread(new Runnable(){
                                @Override
                                public void run() {
                                	String responseJson = purchase.getOriginalJson();
                                	Log.d(TAG, "responseJson:" + responseJson);
                                	UnityPlayer.UnitySendMessage(bindingGameObjectName, "PayForProductResult", responseJson);
                                }
		        			});
                			mHelper.consumeAsync(purchase, mConsumeFinishedListener);	           	    	
                	    }
        			}
				catch (IabHelper.IabAsyncInProgressException e) {
					// TODO implement refreshPurchases
					Log.e(TAG, "TODO implement refreshPurchases");
				}
        		}
        	else
        	{
                // With no owned purchases the query only logs and sends nothing to Unity.
                Log.d(TAG, "初始库存查询完成；启用主用户界面.");                
        	}
        
        }
    };
    
	    // Callback for when a purchase is finished
	    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
	        	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase +
	        			"bindingGameObjectName="+bindingGameObjectName);
	            
	        	if (mHelper == null) 
	                	return;
	            
	            // Captured before posting so the runnable can read it; on failure purchase may be
	            // null, so Unity then gets an empty string instead of JSON.
	            final boolean buyResult = result.isSuccess();
	            runOnMainThread(new Runnable(){
	                @Override
	                public void run() {
	                	if(buyResult)
	                	{
			            	String responseJson = purchase.getOriginalJson();
			            	Log.d(TAG, "responseJson:" + responseJson);
			            	UnityPlayer.UnitySendMessage(bindingGameObjectName, "PayForProductResult", responseJson);
	                	}
			            else
			            {
			            	// An empty string is how Unity learns that the purchase failed or was
			            	// cancelled.
			            	UnityPlayer.UnitySendMessage(bindingGameObjectName, "PayForProductResult", "");
			            }
	                	
	               }
	           });
	              
            
	            if (result.isFailure()) {

	                return;
	            }	            
	            // verifyDeveloperPayload returns true for every purchase, so this check never
	            // stops the consume below.
	            if (!verifyDeveloperPayload(purchase)) {

	                return;
	            }

	            Log.d(TAG, "购买完成.");
	            try {
	                    // Consuming makes the product purchasable again; the outcome goes to
	                    // mConsumeFinishedListener, and an in-progress exception is swallowed so
	                    // that purchase stays unconsumed.
	                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);	           	    	
	            } catch (IabHelper.IabAsyncInProgressException e) {
	                
	            }
	        
	        
	        }
	    };
	    
	 // 调用使用消耗，我们发出资源使用后调用消耗.
	    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        // Does nothing, so Unity hears nothing once consumption ends.
	        public void onConsumeFinished(Purchase purchase, IabResult result) {
	        }
	    };
	   
	  // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy() {
    	if (mHelper != null)
        {
            try{
                mHelper.dispose();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Cleared even if dispose throws, which makes the listeners return early and
        // onActivityResult return false.
        mHelper = null;
    }
    

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
       
        return true;
    }
	
	
	/**
	 * Returns the helper's handleActivityResult answer, and false when the helper is gone or
	 * throws.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        TFDebugLog.d(TAG,"onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        boolean bRet = false;
        if (mHelper != null)
        {
            try{
                bRet = mHelper.handleActivityResult(requestCode, resultCode, data);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bRet;
    }

	IabHelper mHelper;


	/**
	 * True only when an active network exists and reports itself available; any exception, such as
	 * a null mContext before init, yields false.
	 */
	private boolean networkReachable()
	{
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null)
			 {
			  bRet = false;
			 } else
			 {
			  bRet = netInfo.isAvailable();
			 }
		} catch (Exception e) {
			TFDebugLog.e(TAG, "Fail to check network status", e);
		}
		TFDebugLog.d(TAG, "NetWork reachable : " + bRet);
		return bRet;
	}
	 /**
	  * Writes to the log only while bDebug is true.
	  */
	 protected static void LogD(String msg) {
		  if (bDebug) {
		   Log.d(TAG, msg);
		  }
		 }
}
