/*
 * Shows the splash layout for one second, then routes on the stored validation state. A stored
 * email with result "10" goes to SignupActivity, one with "11" goes to LoginActivity, and every
 * other case goes to KeyValidationActivity. The splash finishes itself after each route.
 */
package com.zalmefen.sabbentertainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalmefen.common.LoginUserInfo;

public class SplashScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_splash_screen);
		
		Handler splashScreenHandler = new Handler();
		splashScreenHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			// If the user left during the one-second delay, no screen is started.
			if(isFinishing())
				return;
			// The email null check comes first, so the result is compared only when an email is
			// stored.
			if(LoginUserInfo.getValidationEmail(SplashScreenActivity.this)!=null&&LoginUserInfo.getValidationResult(SplashScreenActivity.this).equals("10")){
				Intent loginIntent=new Intent(SplashScreenActivity.this,SignupActivity.class);
				// The next screen replaces the splash without a transition animation.
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
				startActivity(loginIntent);
				finish();				
			}else if(LoginUserInfo.getValidationEmail(SplashScreenActivity.this)!=null&&LoginUserInfo.getValidationResult(SplashScreenActivity.this).equals("11")){
				Intent loginIntent=new Intent(SplashScreenActivity.this,LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
				startActivity(loginIntent);
				finish();	
			}else{
				Intent loginIntent=new Intent(SplashScreenActivity.this,KeyValidationActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);				
				startActivity(loginIntent);
				finish();
			}
				
			}
		},1000);
			
		
	}	
	
}
