/*
 * Lets the user bind a hardware key to each of six drum buttons. Tapping a button arms a wait of
 * about four seconds, and the next key pressed in that time is stored in the matching Contexto key
 * code field and shown as the button's text. waitForKey, btnWorking and secCount are shared
 * between the click handlers, onKeyDown and the countdown runnable, all on the UI thread.
 */
package com.lanvino.games.drumv2r;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lanvino.games.drumv2r.utils.Contexto;

public class RealConfigurationActivity extends Activity {
	
	private Button btnBass = null;
	private Button btnSnave = null;
	private Button btnTom1 = null;
	private Button btnTom2 = null;
	private Button btnCrash = null;
	private Button btnRide = null;
	
	private Button btnWorking = null;
	private boolean waitForKey = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_configuration);
		
		btnBass = findViewById(R.id.btn_conf_bass);
		btnSnave = findViewById(R.id.btn_conf_snave);
		btnTom1 = findViewById(R.id.btn_conf_tom1);
		btnTom2 = findViewById(R.id.btn_conf_tom2);
		btnCrash = findViewById(R.id.btn_conf_crash);
		btnRide = findViewById(R.id.btn_conf_ride);
		
		btnBass.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnBass);
				
			}
			
		});
		
		btnSnave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnSnave);
				
			}
			
		});
		
		btnTom1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnTom1);
				
			}
			
		});
		
		btnTom2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnTom2);
				
			}
			
		});
		
		btnCrash.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnCrash);
				
			}
			
		});
		
		btnRide.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				waitForKeyPressed(btnRide);
				
			}
			
		});
		
	}
	
	/**
	 * removeCallbacks drops any countdown still queued from an earlier tap, so only one chain
	 * runs. With secCount at 4, the runnable runs at 0, 1, 2, 3 and 4 seconds, counting 4 down to
	 * 0, and the run at about 4 s clears waitForKey.
	 */
	private void waitForKeyPressed(Button button){
		btnWorking = button;
		waitForKey = true;
		secCount = 4;
		h.removeCallbacks(mUpdateTimeTask2);
		h.postDelayed(mUpdateTimeTask2, 0);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean normal = true;
		// Saved because the block below clears waitForKey before the Back check runs.
		boolean awaited = waitForKey;
		
		// The first key pressed while waiting is assigned to the selected drum, and that includes
		// Back, which then leaves the screen open.
		if(waitForKey){
			System.out.println("Presionó: "+keyCode);
			
			// Zeroing secCount makes the countdown run that is still queued clear waitForKey and
			// stop reposting.
			secCount = 0;
			waitForKey = false;
			
			btnWorking.setText(""+keyCode);
			
			// btnWorking is matched by identity to pick the Contexto field. The same key code may
			// end up on several drums, and MainDrumVirtualReal.onKeyDown then plays only the first
			// match in its order.
			if(btnWorking == btnBass){
				System.out.println("Asignó Bass");
				Contexto.keyCodeBass = keyCode;
			}else if(btnWorking == btnTom1){
				Contexto.keyCodeTom1 = keyCode;
			}else if(btnWorking == btnTom2){
				Contexto.keyCodeTom2 = keyCode;
			}else if(btnWorking == btnSnave){
				Contexto.keyCodeSnave = keyCode;
			}else if(btnWorking == btnCrash){
				Contexto.keyCodeCrash = keyCode;
			}else if(btnWorking == btnRide){
				Contexto.keyCodeRide = keyCode;
			}
		}
		
		if((keyCode == KeyEvent.KEYCODE_BACK) && awaited){
			return true;
		}else
			normal = super.onKeyDown(keyCode, event);
		
		return normal;
	}
	
	
	private Handler h = new Handler();
	
	private int secCount = 0;
	
	/**
	 * Counts down once per second and reposts itself only while waitForKey stays true and secCount
	 * was above zero, so a key press ends the chain.
	 */
	private Runnable mUpdateTimeTask2 = new Runnable() {
		@Override
		public void run() {
			if(secCount == 0){
				waitForKey = false;
			}else{
				secCount--;
				if(waitForKey)
					h.postDelayed(mUpdateTimeTask2, 1000);
			}
		}
	};

}
