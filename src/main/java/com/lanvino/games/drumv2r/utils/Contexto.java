package com.lanvino.games.drumv2r.utils;

import android.widget.Toast;

import com.lanvino.games.drumv2r.MainDrumVirtualReal;
import com.lanvino.games.wiimote.WiiMote;

/**
 * Estado compartido de la app: la pantalla de la batería, las teclas asignadas en
 * RealConfigurationActivity (-1 = ninguna) y el Wiimote conectado.
 */
public class Contexto {
	public static MainDrumVirtualReal contexto;
	/** Contador de golpes del Wiimote que muestran los textos de debug */
	public static int presed = 0;

	public static int keyCodeBass = -1;
	public static int keyCodeSnave = -1;
	public static int keyCodeTom1 = -1;
	public static int keyCodeTom2 = -1;
	public static int keyCodeCrash = -1;
	public static int keyCodeRide = -1;

	/**
	 * Replaced by a new object on each WiiMoteManager.start(), so keep no reference across a
	 * reconnect; until then it reads as connected with no button down.
	 */
	public static WiiMote WIIMOTE = new WiiMote();

	/**
	 * Muestra el mensaje de ese recurso de texto
	 */
	public static void showMessage(int messageId){
		// contexto must be set before this runs, and messageId is a string resource.
		Toast.makeText(contexto, messageId, Toast.LENGTH_LONG).show();
	}
}
