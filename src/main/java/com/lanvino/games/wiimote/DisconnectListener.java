package com.lanvino.games.wiimote;

/**
 * Avisa en el hilo principal que se cayó el enlace con el Wiimote.
 */
public interface DisconnectListener {
	/**
	 * Called through a main-looper Handler, so this may touch views.
	 */
	void onDisconnect();
}
