package com.lanvino.games.wiimote;

import com.lanvino.games.drumv2r.utils.Contexto;

/**
 * Estado de los botones del Wiimote y de su batería. El hilo lector lo escribe con cada reporte
 * y el ciclo de MainDrumVirtualReal lo lee por tics, así que todo pasa por su monitor.
 */
public class WiiMote {
	/**
	 * Byte (tras el id del reporte) y bit de cada botón, en el orden de sus índices: 0-10 el
	 * Wiimote (1 = abajo), 11-18 la batería en E4 y E5 del reporte 0x32 (0 = abajo).
	 */
	private static final int[][] BITS = {{0, 0x01}, {0, 0x02}, {0, 0x04}, {0, 0x08}, {0, 0x10},
		{1, 0x01}, {1, 0x02}, {1, 0x04}, {1, 0x08}, {1, 0x10}, {1, 0x80},
		{6, 0x10}, {6, 0x04}, {7, 0x10}, {7, 0x08}, {7, 0x40}, {7, 0x20}, {7, 0x80}, {7, 0x04}};
	private static final int PRIMER_BOTON_BATERIA = 11;

	private final boolean[] botones = new boolean[BITS.length];
	private final boolean[] golpes = new boolean[BITS.length];
	private final byte[] botonesEst = new byte[BITS.length];
	private boolean connected = true;

	public int numBotones(){
		return BITS.length;
	}

	/** Botones abajo según el último reporte */
	public synchronized boolean[] getBotones(){
		// Copies, so the caller never reads an array the reader thread is writing.
		return botones.clone();
	}

	/** 1 donde el botón bajó en el tic actual */
	public synchronized byte[] getBotonesEst(){
		return botonesEst.clone();
	}

	public synchronized int getButton(int i){
		return botonesEst[i];
	}

	public synchronized boolean isConnected(){
		return connected;
	}

	synchronized void setConnected(boolean connected){
		this.connected = connected;
	}

	/**
	 * Cierra un tic: los botones que bajaron desde el anterior quedan en 1, aunque ya se soltaran.
	 */
	public synchronized void ticTac(){
		for(int i=0; i<golpes.length; i++){
			// A press and release between two tics still gives 1, for that tic only.
			botonesEst[i] = (byte) (golpes[i] ? 1 : 0);
			golpes[i] = false;
		}
	}

	public synchronized WiiMote getFreez(){
		WiiMote copia = new WiiMote();
		getFreezTo(copia);
		return copia;
	}

	public synchronized void getFreezTo(WiiMote copia){
		// Both monitors are held so the copy matches a single report.
		synchronized(copia){
			System.arraycopy(botones, 0, copia.botones, 0, botones.length);
			System.arraycopy(golpes, 0, copia.golpes, 0, golpes.length);
			System.arraycopy(botonesEst, 0, copia.botonesEst, 0, botonesEst.length);
			copia.connected = connected;
		}
	}

	/**
	 * Lee los botones de un reporte 0x30 o 0x32 que empieza en off (el byte 0xA1) y mide largo;
	 * el 0x30 no trae los bytes de la batería.
	 */
	synchronized void leeReporte(byte[] reporte, int off, int largo){
		// BITS[i][0]+2 < largo skips buttons whose byte lies past the report: a 0x30 of largo 4
		// keeps bytes 0 and 1, so only buttons 0-10 are read.
		for(int i=0; i<BITS.length && BITS[i][0]+2 < largo; i++){
			boolean bit = (reporte[off+2+BITS[i][0]] & BITS[i][1]) != 0;
			// The kit bits are active low, so a set bit means up.
			boolean abajo = i < PRIMER_BOTON_BATERIA ? bit : !bit;
			// Only an up-to-down edge is a hit, so holding a button adds nothing.
			if(abajo && !botones[i]){
				golpes[i] = true;
				Contexto.presed++;
			}
			botones[i] = abajo;
		}
	}
}
