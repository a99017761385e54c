/*
 * Starts Fortumo payments for a Unity game through one shared instance. Init stores the context
 * and registers for payment broadcasts, and it must come first because getIconImgId and
 * makePayment use that context. Each SendPayRequest builds a PaymentRequest with service, texts,
 * an optional gold icon and dialog colours, and makePayment turns it into an intent started
 * through MainActivity under the Fortumo request code. The host must pass activity results to
 * OnPayActivityResult, which checks that code and only logs the billing status; nothing in this
 * class reports a result to Unity.
 */
package com.RenvoZa.Payment.fortumo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.RenvoZa.Rummy.GlobalRequestCode;
import com.RenvoZa.Rummy.MainActivity;
import com.unity3d.player.UnityPlayer;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;
import mp.lib.ui.CustomDialogColours;

public class TFFortumoPaymentService 
{
    private static String TAG = "TFFortumoPaymentService";
    private static TFFortumoPaymentService _Instance = null;

    private Context sContext = null;
    /**
     * Holds the last payment intent built; each makePayment call replaces it.
     */
    private Intent sCurIntent = null;

    public static TFFortumoPaymentService GetInstance() {
        if(_Instance == null) {
            _Instance = new TFFortumoPaymentService();
        }
        return _Instance;
    }
    
    public void Init(Context _activity)
    {
        Log.d(TAG, "Init entry");
        try{
            sContext = _activity;
            // Registers payment broadcasts under this permission name; an exception is only
            // logged.
            MpUtils.enablePaymentBroadcast(_activity, "com.RenvoZa.Payment.fortumo.PAYMENT_BROADCAST_PERMISSION");
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Init exception: " + ex.toString());
        }
        Log.d(TAG, "Init successful");
    }
 
    /**
     * Returns a status string to the caller. A missing SMS permission returns early without
     * building a request, and an exception is logged while the "complete" string is still
     * returned.
     */
    public String SendPayRequest(String serviceId,String inAppSecret, String displayStr,String productName,String m_img_id)
    {
        Log.d(TAG,"SendPayRequest: serviceId: " +serviceId+" displayStr: " +displayStr+" productName: " +productName+" m_img_id:"+m_img_id);
        try {
            if(!MainActivity.GetInstance().checkPaymentSMSPermission()) {
                return "sms permission not granted";
            }
    
            PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
            builder.setService(serviceId, inAppSecret);
            // optional: set the string to display in title bar of payment dialog:
            builder.setDisplayString(displayStr);
            // optional: set the product name of the product in payment dialog:
            builder.setProductName(productName);
            // optional: specify the type of the request
            builder.setType(0);
            // -1 means no icon could be resolved, so the builder's own icon is kept.
            int img_id = getIconImgId(m_img_id);
           
            if(img_id != -1){
                // optional: set the icon of the payment dialog:
                builder.setIcon(img_id);
            }
            builder.setColours(new CustomDialogColours.Builder().setButtonBackgroundColour(-10229441)
                    .setButtonTextColour(-16166637)
                    .setRoundCorners()
                    .build());
            PaymentRequest pr = builder.build();
            makePayment(pr);       
        }
        catch(Exception ex)
        {
            Log.e(TAG, "SendPayRequest exception: " + ex.toString());
        }
        Log.d(TAG, "SendPayRequest complete");
        return "SendPayRequest complete: serviceId: " +serviceId+" appSec: " +inAppSecret+" displayStr: " +displayStr+" productName: " +productName;
    }

    /**
     * Maps an id string to the drawable "common_goldN" with N from 1 to 8: "1003" gives 3 and then
     * common_gold4, "1007" and "1010" both give common_gold8, and "999" gives -1 and so
     * common_gold1. A non-numeric id throws NumberFormatException and returns -1.
     */
    private int getIconImgId(String m_img_id) {
        int img_id = -1;
        try{
        //icon id start from 1000 to 1008
		    int iconid = Integer.parseInt(m_img_id) - 1000;
		    if (iconid >= 0 && iconid <= 7 )
		    {
		       iconid += 1; //icon name start from 1
		    }
		    else if(iconid >= 8)
		    {
		       iconid = 8;  
		    }
		    else
		    {
		      iconid = 1;
		    }

            img_id = sContext.getResources().getIdentifier("common_gold" + iconid,"drawable",UnityPlayer.currentActivity.getPackageName());
            
        }catch (Exception ex) {
            Log.e(TAG, "SendPayRequest exception: " + ex.toString());
            img_id = -1;
        }
        return img_id;
    }
    
    protected final void makePayment(PaymentRequest payment) 
    {
        Log.d(TAG, "makePayment entry");
        try{
            sCurIntent = payment.toIntent(sContext);
            if(sCurIntent == null)
            {
                Log.e(TAG, "makePayment failed: current new Intent is null");
                return;
            }
            
            // Uses the same request code that OnPayActivityResult checks before reading the
            // response.
            MainActivity.GetInstance().StartActivity(sCurIntent, GlobalRequestCode.TF_FORTUMO_PAYMENT_SERVICE_CODE);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "makePayment exception: " + ex.toString());
        }
        Log.d(TAG, "makePayment complete");
    }
    
    public void OnPayActivityResult(int requestCode, int resultCode, Intent data) 
    {
        Log.d(TAG, "OnPayActivityResult entry" );
        try{
            // Ignores other request codes, so this method can be called for every activity result.
            if( GlobalRequestCode.TF_FORTUMO_PAYMENT_SERVICE_CODE != requestCode )
            {
                Log.d(TAG, "OnPayActivityResult. invalid req_code");
                return;
            }
            if( null == data )
            {
                Log.d(TAG, "OnPayActivityResult. invalid data");
                return;
            }

            // Only RESULT_OK carries a PaymentResponse to read; any other code is only logged.
            if (resultCode == Activity.RESULT_OK ) {
                PaymentResponse response = new PaymentResponse (data);
                // billing status: 1 pending, 2 billed, 3 failed
                switch (response.getBillingStatus()) {
                    case 1:
                        Log.d(TAG, "OnPayActivityResult. MESSAGE_STATUS_PENDING");
                        break;
                    case 2:
                        Log.d(TAG, "OnPayActivityResult. MESSAGE_STATUS_BILLED");
                        break;
                    case 3:
                        Log.d(TAG, "OnPayActivityResult. MESSAGE_STATUS_FAILED");
                        break;
                    default:
                        break;
                }
            }
            else {
                Log.d(TAG, "OnPayActivityResult. resultCode: " + resultCode );
            }            
        }
        catch(Exception ex)
        {
            Log.e(TAG, "OnPayActivityResult exception: " + ex.toString());
        }
        Log.d(TAG, "OnPayActivityResult complete");
    }
}
