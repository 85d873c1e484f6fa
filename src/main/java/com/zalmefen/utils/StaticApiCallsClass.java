/*
 * Sends the device's push token with the logged-in user's id, email, country, location and
 * language to a token-registration endpoint, using PostGetRequestAsyncThread. The stored push
 * resume count records whether registration must be retried: 20 marks it pending and 0 marks it
 * sent. The count becomes 20 when no user id or location is stored, when building the request
 * throws, or when the completion gets a null result.
 */
package com.zalmefen.utils;

import android.content.Context;
import android.util.Log;

import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;

import java.net.URLEncoder;

public class StaticApiCallsClass {
	
	public static void saveRegistrationId(final Context context,String reg_id){
		
		String locationValue="";
		try {
			locationValue=LoginUserInfo.getUserLocation(context);
			
			
			// no logged-in user or location yet, resume service for GCM registration later
			if(LoginUserInfo.getUserID(context)==null || locationValue.equals("") || locationValue==null){
				LoginUserInfo.setPushResumeCount(context, 20);
			
			}else{
				// The query string starts with "?" because it is appended to the endpoint URL.
				// Email, country and language are URL-encoded as UTF-8, while location (trimmed)
				// and the token go in unencoded.
				String postData="";
				postData=postData+"?magento_customer_id=";
				postData=postData+LoginUserInfo.getUserID(context);
				postData=postData+"&email=";
				postData=postData+URLEncoder.encode(LoginUserInfo.getUserEmail(context),"UTF-8");
				postData=postData+"&testing_type=0&country=";
				postData=postData+URLEncoder.encode(LoginUserInfo.getCountryOfRedes(context),"UTF-8");
							
		        postData=postData+"&location=";
		        postData=postData+locationValue.trim();
		        postData=postData+"&device_token_type=android";
		        postData=postData+"&wlcompany=SAAB";
		        postData=postData+"&device_token=";
				postData=postData+reg_id;
				postData=postData+"&language=";
				postData=postData+URLEncoder.encode(LoginUserInfo.getUserLanguage(context),"UTF-8");
	     
				
				// Only a null result counts as failure; any non-null response text is logged and
				// leaves the count unchanged.
				OnThreadCompleted complete=new OnThreadCompleted() {
					
					@Override
					public void onThreadCompleted(String resultData, int RequestId) {
						Log.e("GCM:", "REG:"+resultData);
						if(resultData==null)
							LoginUserInfo.setPushResumeCount(context, 20); // the request failed: the service resumes registration
					}
				};
				
				
				PostGetRequestAsyncThread loginThread=new PostGetRequestAsyncThread(complete,
						null, WebservicesLinks.getPushTokenRegesterNew(postData)+"&wlcompany="+"SAAB", 0);
				// The count is cleared as soon as the request is handed off. If the completion
				// runs later with a null result, its 20 overrides this 0.
				loginThread.executeTask();

				
				// registration request sent, no resume needed unless it fails
				LoginUserInfo.setPushResumeCount(context, 0);
			}
		  }catch(Exception e){
			// in case registration failed, set resume count to 20 so the service resumes registration
			LoginUserInfo.setPushResumeCount(context, 20);
		  }
		
	}
}
