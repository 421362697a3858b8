/*
 * Runs a virtual drum kit screen that plays six sampled sounds through one SoundPool, triggered in
 * three ways: touches on the drum image tested against scaled circles, hardware key codes chosen
 * in RealConfigurationActivity and stored in Contexto, and Wiimote buttons 13 to 18 read by a
 * background polling thread. Tapping the connection icon starts a WiiMoteManager search, and
 * onFound then connects, starts the polling thread and reloads the sounds. The volatile running
 * flag is shared between the UI thread and that thread. destruye, the disconnect listener and the
 * loop's own disconnect check clear it to end polling. View changes from the thread go through the
 * Handler h.
 */
package com.lanvino.games.drumv2r;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanvino.games.drumv2r.utils.Contexto;
import com.lanvino.games.errores.ErrorLanvino;
import com.lanvino.games.wiimote.DisconnectListener;
import com.lanvino.games.wiimote.WiiMote;
import com.lanvino.games.wiimote.WiiMoteManager;

import java.io.IOException;

public class MainDrumVirtualReal extends Activity {
	private MainDrumVirtualReal contexto;
	/**
	 * String resource id passed from the polling thread to mShowMessage; it is written before the
	 * post that reads it.
	 */
	public int messageId;//Para mostrar mensajes
	/**
	 * Volatile because the polling thread reads it in its loop condition while the UI thread and
	 * the disconnect listener write it.
	 */
	public volatile boolean running = true;
	
	public int androidVersion = 0;
	
	/**
	 * WiiMote object the polling loop reads buttons from; it is taken from
	 * Contexto.WIIMOTE.getFreez() when the loop starts and passed to getFreezTo on each tick.
	 */
	WiiMote wiiMoteFreez = null;

	private SoundPool soundPool = null;
	private int soundTambor;
	private int soundTom1;
	private int soundTom2;
	private int soundPlatillo1;
	private int soundPlatillo2;
	private int soundPie;
	/**
	 * Stream ids from the last Wiimote-triggered play of each drum, kept so keyDownWii can stop
	 * that stream before replaying; they start at 0.
	 */
	private int streamTambor, streamTom1, streamTom2, streamPlatillo1, streamPlatillo2, streamPie;
	WiiMoteManager wiiMoteManager = null;
	private float volume = 1.0f;

	
	/**
	 * destruye also runs from onStop, and onRestart reloads the sounds after a stop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destruye();
	}

	/**
	 * Unloads the six sample ids, stops the Wiimote manager if one was created, and clears running
	 * so the polling loop exits at its next check. The pool object itself stays until startSounds
	 * releases it.
	 */
	private void destruye(){
		//Se descargan los sonidos del pooling
		soundPool.unload(soundTambor);
		soundPool.unload(soundTom1);
		soundPool.unload(soundTom2);
		soundPool.unload(soundPlatillo1);
		soundPool.unload(soundPlatillo2);
		soundPool.unload(soundPie);
		
		try{
			if(wiiMoteManager != null)
				wiiMoteManager.para();
		}catch(IOException e){
			e.printStackTrace();
		}	
		
		running = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		destruye();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contexto = this;
		Contexto.contexto = contexto;

		
		// requestWindowFeature has to be called before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_main_drum_virtual_real);
		
		androidVersion = Build.VERSION.SDK_INT;
		
		// Sounds are loaded before touch handling is wired, so soundPool is already set when the
		// first touch arrives.
		startSounds();
		
		imageTouch();
		
		ImageView imgCon = findViewById(R.id.img_connection);
		imgCon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				connect();
			}
		});
		
		ImageView imgConfig = findViewById(R.id.img_config);
		imgConfig.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				abrirConfiguración();
			}
		});
		
		ImageView imgRate = findViewById(R.id.img_rate);
		imgRate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Tries the market: URI first; if no installed activity can handle it,
				// ActivityNotFoundException leads to the web URL fallback.
				Uri uri = Uri.parse("market://details?id=" +contexto.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
				    startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
				    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" +contexto.getPackageName())));
				}
			}
		});
		
		 AdView adView = contexto.findViewById(R.id.adView);
		 adView.loadAd(new AdRequest.Builder().build());
		 
		

	}

	
	/**
	 * Muestra textos de debug
	 */
	
	public void showDebug(){
		TextView text = contexto.findViewById(R.id.txtDebugBotonesTex);
		text.setVisibility(View.VISIBLE);
		TextView text1 = contexto.findViewById(R.id.txtDebugBotonesHilo1);
		text1.setVisibility(View.VISIBLE);
		TextView text2 = contexto.findViewById(R.id.txtDebugDivision);
		text2.setVisibility(View.VISIBLE);
		TextView text3 = contexto.findViewById(R.id.txtDebugBotonesHilo2);
		text3.setVisibility(View.VISIBLE);
		TextView text4 = contexto.findViewById(R.id.txtDebugBotonesHilo2a);
		text4.setVisibility(View.VISIBLE);
	}
	
	public void onDisconnect(){
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		startSounds();
	}
	
	private void startSounds() {
		// Only two streams can sound at once, so a third hit while two are still playing has to
		// wait for or take over a stream. Every call releases the previous pool and makes a new one.
		if(soundPool != null)
			soundPool.release();
		// Music stream with at most two simultaneous streams; each load returns a sample id, which
		// is what play and unload take.
		soundPool = new SoundPool(2,AudioManager.STREAM_MUSIC, 100);
		soundTambor = soundPool.load(this, R.raw.bateria1, 1);

		soundTom1 = soundPool.load(this, R.raw.ton_2, 2);
		soundTom2 = soundPool.load(this, R.raw.ton_5 , 3);
		soundPlatillo1 = soundPool.load(this, R.raw.platillo_3, 4);
		soundPlatillo2 = soundPool.load(this, R.raw.platillo_10 , 5);
		soundPie = soundPool.load(this, R.raw.bajo1 , 6);

	}
	
	/**
	 * Conecta el wiimote
	 */
	private void connect(){
		// The icon shows the connecting image until onFound or an error replaces it.
		ImageView imgCon = findViewById(R.id.img_connection);
		imgCon.setImageResource(R.drawable.drum_connect_ico);
		

		// The manager and its listener are created once and reused on later taps.
		if(wiiMoteManager == null){
			wiiMoteManager = new WiiMoteManager();
			wiiMoteManager.setDisconnectListener(new DisconnectListener(){
				@Override
				public void onDisconnect() {
					// Clearing running ends the polling thread at its next loop check.
					running = false;
					Contexto.showMessage(R.string.msg_wiimote_disconnected);
					ImageView imgCon = findViewById(R.id.img_connection);
					imgCon.setImageResource(R.drawable.drum_no_connected_ico);
				}
			});
		}

		try {
			wiiMoteManager.find(this);
		} catch (ErrorLanvino err) {
			// A search error is shown by its number and the icon returns to the disconnected
			// image.
			Contexto.showMessage(err.getNumError());
			imgCon.setImageResource(R.drawable.drum_no_connected_ico);
		}
		
	}
	
	/**
	 * Called once a Wiimote is found. Each connection starts a new polling thread.
	 */
	public void onFound() {
		// If connect or start throws, the error is only printed, no thread starts and the icon
		// keeps the connecting image.
		try {
			wiiMoteManager.connect();
			wiiMoteManager.start();
			// running is set before the thread starts so its loop condition holds on the first
			// check.
			running = true;
			new Thread(hiloWiiMoteCiclo).start();
			// This releases and rebuilds the pool, so sample ids are reassigned and stream ids
			// from the old pool no longer apply.
			this.startSounds();//Se reinician los sonidos
			ImageView imgCon = findViewById(R.id.img_connection);
			imgCon.setImageResource(R.drawable.drum_connected_ico);
		} catch (ErrorLanvino err) {
			System.out.println("ERR: " + err.getNumError());
		}
	}

	private void abrirConfiguración(){
		Intent inte = new Intent(this, RealConfigurationActivity.class);
		System.out.println("Intenta abrir la configuracion");
		
		startActivityForResult(inte, 1);
	}

	/**
	 *DETECCION DE TOUCH EN PANTALLA
	 */

	private void imageTouch(){
		ImageView img = contexto.findViewById(R.id.img_drums);
		
		img.setOnTouchListener(new View.OnTouchListener(){
			 @Override
			public boolean onTouch(View imgDrums, MotionEvent event) {
				
				 // The drum image is laid out for a 1280x670 design. The smaller scale factor
				 // keeps it fitting, and the spare space on the other axis is split evenly as an
				 // offset. For example, a 1920x670 view gives ratioX 1.5, ratioY 1.0, ratioMin 1.0
				 // and offsetX (1920-1280)/2 = 320.
				 float ratioX = 1, ratioY = 1, ratioMin;
				 float offsetX = 0, offsetY = 0;
				 ratioX = imgDrums.getWidth()/1280f;
				 ratioY = imgDrums.getHeight()/670f;

				 if(ratioX < ratioY)
					 ratioMin = ratioX;
				 else
					 ratioMin = ratioY;
				 
				 if(ratioX > ratioY)
					 offsetX = (imgDrums.getWidth()-rate(ratioMin, 1280))/2;
				 else
					 offsetY = (imgDrums.getHeight()-rate(ratioMin, 670))/2;
				 
				 // Uses the pointer this action belongs to, so a second finger going down is
				 // tested at its own position.
				 int pointIndex = event.getActionIndex();
				 MotionEvent.PointerCoords  coord = new MotionEvent.PointerCoords();
				 event.getPointerId(pointIndex);
			     event.getActionMasked();
			     event.getPointerCoords(pointIndex,coord);
			     
			     actionTouchDrum(coord.x, coord.y, event.getActionMasked(), ratioMin, offsetX, offsetY);
			     
			    // Returning true keeps the gesture's later events, including further pointer-down
			    // events, coming to this listener.
			    return true;
			}
		});
	}
	
	/**
	 * Only presses play. Each drum is a circle whose design-space center and radius are scaled by
	 * ratioMin and compared with the touch shifted by the offsets. The circles are tested
	 * independently, so a touch inside two overlapping circles plays both. With ratioMin 1 and
	 * offsetX 320, a touch at (727, 361) becomes (407, 361), which is distance 0 from the snare
	 * center and under its radius of 114.
	 */
	private void actionTouchDrum(float x, float y, int action, float ratioMin, float offsetX, float offsetY){
		float dis = 0;
		 
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
			dis = distancia(rate(ratioMin,407),rate(ratioMin,361),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,114))
				soundPool.play(soundTambor, volume, volume, 1, 0, 1f);
			
			dis = distancia(rate(ratioMin,659),rate(ratioMin,269),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,86))
				soundPool.play(soundTom1, volume, volume, 1, 0, 1f);
			
			dis = distancia(rate(ratioMin,856),rate(ratioMin,344),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,96))
				soundPool.play(soundTom2, volume, volume, 1, 0, 1f);
			
			dis = distancia(rate(ratioMin,318),rate(ratioMin,160),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,132))
				soundPool.play(soundPlatillo1, volume, volume, 1, 0, 1f);
			
			dis = distancia(rate(ratioMin,944),rate(ratioMin,165),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,151))
				soundPool.play(soundPlatillo2, volume, volume, 1, 0, 1f);
			
			dis = distancia(rate(ratioMin,634),rate(ratioMin,486),x-offsetX,y-offsetY);
			if(dis < rate(ratioMin,147))
				soundPool.play(soundPie, volume, volume, 1, 0, 1f);
		}
	}
	
	/**
	 * Converts a design-space length into view pixels.
	 */
	private float rate(float ratio, int val){
		return ratio*val;
	}
	
	/**
	 * DETECCION POR WIIMOTE
	 */
	
	private String botonesH1 = "--", botonesH2 = "--";
	public String wiimoteH2 = "---";

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * the polling thread uses it for every view change.
	 */
	private Handler h = new Handler();
	
	/**
	 * Shows the debug strings that printButtons built on the polling thread.
	 */
	private Runnable mUpdateTextByte = new Runnable() {
		@Override
		public void run() {
			TextView txt = contexto.findViewById(R.id.txtDebugBotonesHilo1);
			txt.setText(botonesH1);
			txt = contexto.findViewById(R.id.txtDebugBotonesHilo2);
			txt.setText(botonesH2);
		}
	};
	
	/**
	 * Each run lowers Contexto.presed by one, stopping at 0.
	 */
	private Runnable mUpdateTextByte2 = new Runnable() {
		@Override
		public void run() {
			TextView txt = contexto.findViewById(R.id.txtDebugBotonesHilo2a);
			txt.setText(wiimoteH2+Contexto.presed);
			Contexto.presed = Contexto.presed>0?Contexto.presed-1:0;
		}
	};
	
	private Runnable mShowMessage = new Runnable() {
		@Override
		public void run() {
			Contexto.showMessage(messageId);
		}
	};

	
	/**
	 * Button indices 13 to 18 are mapped to the six drum sounds. Each hit stops the stream that the
	 * same drum's previous hit started.
	 */
	public void keyDownWii(int booton) {
		System.out.println("Contexto.keyCodeBass: "+Contexto.keyCodeBass);
		
		// Runs on the polling thread and calls soundPool directly; any index outside 13 to 18
		// plays nothing.
		if (booton == 18) {
			soundPool.stop(streamPie);
			streamPie = soundPool.play(soundPie, volume, volume, 1, 0, 1f);
		}else if (booton == 15) {
			soundPool.stop(streamTambor);
			streamTambor = soundPool.play(soundTambor, volume, volume, 1, 0, 1f);
		}else if (booton == 14) {
			soundPool.stop(streamTom1);
			streamTom1 = soundPool.play(soundTom1, volume, volume, 1, 0, 1f);
		}else if (booton == 13) {
			soundPool.stop(streamTom2);
			streamTom2 = soundPool.play(soundTom2, volume, volume, 1, 0, 1f);
		}else if (booton == 16) {
			soundPool.stop(streamPlatillo1);
			streamPlatillo1 = soundPool.play(soundPlatillo1, volume, volume, 1, 0, 1f);
		}else if (booton == 17) {
			soundPool.stop(streamPlatillo2);
			streamPlatillo2 = soundPool.play(soundPlatillo2, volume, volume, 1, 0, 1f);
		}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean normal = true;
		
		System.out.println("Contexto.keyCodeBass: "+Contexto.keyCodeBass);
		
		// The configured codes are checked in a fixed order, so if two drums share a code only the
		// first plays. These plays are not tracked, so repeated hits overlap until the two-stream
		// limit cuts in. Unmatched keys, Back among them, go to the default handling.
		if(keyCode == Contexto.keyCodeBass){
			soundPool.play(soundPie, volume, volume, 1, 0, 1f);
		}else if(keyCode == Contexto.keyCodeSnave){
			soundPool.play(soundTambor, volume, volume, 1, 0, 1f);
		}else if(keyCode == Contexto.keyCodeTom1){
			soundPool.play(soundTom1, volume, volume, 1, 0, 1f);
		}else if(keyCode == Contexto.keyCodeTom2){
			soundPool.play(soundTom2, volume, volume, 1, 0, 1f);
		}else if(keyCode == Contexto.keyCodeCrash){
			soundPool.play(soundPlatillo1, volume, volume, 1, 0, 1f);
		}else if(keyCode == Contexto.keyCodeRide){
			soundPool.play(soundPlatillo2, volume, volume, 1, 0, 1f);
		}else{
			normal = super.onKeyDown(keyCode, event);
		}
		
		return normal;
	}
	
	/**
	 * Polls the Wiimote about every 50 ms. It waits out whatever part of the 50 ms period remains,
	 * then takes a snapshot of the button state and plays a sound for each button that reads 1,
	 * that is, each button that went down since the last tick. A held button plays only once.
	 */
	private Runnable hiloWiiMoteCiclo = new Runnable(){
		@Override
		public void run(){
			long lapsMax = 50;
			// time1 marks the start of the previous tick. If the last tick's work took 20 ms, the
			// loop waits 30 ms; if it took 50 ms or more, it runs again at once.
			long time1 = System.currentTimeMillis(),time2,timeDiff;
			
			wiiMoteFreez = Contexto.WIIMOTE.getFreez();
			
			while(running){
				time2 = System.currentTimeMillis();
				
				timeDiff = time2-time1;
				if(timeDiff < lapsMax){
					try {
						// wait must be called while holding this object's monitor. It
						// serves only as a timed sleep, since nothing here calls notify.
						synchronized(this){
							wait(lapsMax-timeDiff);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt ends the thread without clearing running.
						return;
					}
				}
				time1 = System.currentTimeMillis();
				
				// Until a manager exists, the loop only keeps time.
				if(wiiMoteManager != null){
					Contexto.WIIMOTE.ticTac();

					Contexto.WIIMOTE.getFreezTo(wiiMoteFreez);
					
					for(int i=0; i<Contexto.WIIMOTE.numBotones(); i++){
						if(wiiMoteFreez.getButton(i) == 1)
							keyDownWii(i);
					}
					
					printButtons(wiiMoteFreez);
					h.post(mUpdateTextByte);
					h.post(mUpdateTextByte2);
					
					// A lost connection stops this loop, and messageId is set before the post so
					// the UI thread shows the disconnect message.
					if(!wiiMoteFreez.isConnected()){
						running = false;
						messageId = R.string.msg_wiimote_disconnected;
						h.post(mShowMessage);
					}
				}
			}
		}
	};
	
	/**
	 * Lists only entries at index 13 and above, one per line, which are the buttons keyDownWii
	 * maps. The first string shows raw byte states, and the second shows a # for each true button
	 * and an empty line otherwise. mUpdateTextByte later reads both strings on the UI thread.
	 */
	private void printButtons(WiiMote wiiMoteFreez){
		int i;
		String botonesTmp = "-\n";
		i=0;
		for(byte bot:wiiMoteFreez.getBotonesEst()){
			if(i > 12)
				botonesTmp += bot+"\n";
			i++;
		}
		botonesH1 = botonesTmp;
		
		botonesTmp = "-\n";
		i=0;
		for(boolean bot:wiiMoteFreez.getBotones()){
			if(i > 12)
				botonesTmp += (bot?"#":"")+"\n";
			i++;
		}
		botonesH2 = botonesTmp;
	}
	

	/**
	 *TEMAS GENERALES 
	 */
	
	private float distancia(float x1, float y1, float x2, float y2) {
		// Euclidean distance between the two points.
		return (float) Math.sqrt(Math.pow((x1-x2),2) + Math.pow((y1-y2),2));
	}

}
