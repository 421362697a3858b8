package com.lanvino.games.wiimote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.games.drumv2r.MainDrumVirtualReal;
import com.lanvino.games.drumv2r.R;
import com.lanvino.games.drumv2r.utils.Contexto;
import com.lanvino.games.errores.ErrorLanvino;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Busca el Wiimote, abre sus canales L2CAP (control 0x11, datos 0x13) y lee sus reportes en
 * Contexto.WIIMOTE.
 */
public class WiiMoteManager {
	private static final String NOMBRE_WIIMOTE = "Nintendo RVL-CNT-01";
	/** Reportes con los botones y los 8 bytes de la extensión (0x32) en cada cambio */
	private static final byte[] MODO_REPORTE = {(byte) 0xA2, 0x12, 0x00, 0x32};

	/**
	 * Main-looper handler, so onDisconnect runs on the UI thread and not on the reader thread.
	 */
	private final Handler h = new Handler(Looper.getMainLooper());
	private DisconnectListener disconnectListener;
	private BluetoothDevice wiimote;
	private BluetoothSocket control, datos;
	/**
	 * volatile because para() sets it on one thread and the reader thread reads it after its read
	 * fails.
	 */
	private volatile boolean parado;

	public void setDisconnectListener(DisconnectListener listener){
		disconnectListener = listener;
	}

	/**
	 * Empieza la búsqueda; el primer Wiimote que aparece se guarda y se avisa a activity.onFound().
	 */
	public void find(final MainDrumVirtualReal activity) throws ErrorLanvino {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null)
			throw new ErrorLanvino(R.string.err_no_bluetooth);
		if(!adapter.isEnabled())
			throw new ErrorLanvino(R.string.err_bluetooth_off);

		activity.registerReceiver(new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String nombre = device.getName();
				// Devices with no name are skipped.
				if(nombre != null && nombre.startsWith(NOMBRE_WIIMOTE)){
					adapter.cancelDiscovery();
					// Unregisters on the first match, so a second Wiimote found later does not
					// replace wiimote.
					activity.unregisterReceiver(this);
					wiimote = device;
					activity.onFound();
				}
			}
		}, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	/**
	 * Abre los dos canales. Android llega al L2CAP clásico solo por el método oculto
	 * createInsecureL2capSocket.
	 */
	public void connect() throws ErrorLanvino {
		try {
			java.lang.reflect.Method l2cap = BluetoothDevice.class.getMethod("createInsecureL2capSocket", int.class);
			control = (BluetoothSocket) l2cap.invoke(wiimote, 0x11);
			datos = (BluetoothSocket) l2cap.invoke(wiimote, 0x13);
			control.connect();
			datos.connect();
		} catch (ReflectiveOperationException | IOException e) {
			throw new ErrorLanvino(R.string.err_wiimote_connect);
		}
	}

	/**
	 * Enciende el LED 1, prepara la extensión sin cifrado, pide el modo 0x32 y empieza a leer.
	 */
	public void start() throws ErrorLanvino {
		// A new WiiMote on each start, so a reader thread left from an earlier link writes only to
		// its own object.
		final WiiMote wiiMote = new WiiMote();
		Contexto.WIIMOTE = wiiMote;
		// Cleared before reading, so a drop on this link is reported.
		parado = false;
		try {
			final InputStream entrada = datos.getInputStream();
			final OutputStream salida = datos.getOutputStream();
			salida.write(new byte[]{(byte) 0xA2, 0x11, 0x10});
			// These two writes go in this order to set up the extension without encryption.
			escribeRegistro(salida, 0xA400F0, 0x55);
			escribeRegistro(salida, 0xA400FB, 0x00);
			salida.write(MODO_REPORTE);
			new Thread(){
				@Override
				public void run(){
					lee(entrada, salida, wiiMote);
				}
			}.start();
		} catch (IOException e) {
			throw new ErrorLanvino(R.string.err_wiimote_connect);
		}
	}

	/**
	 * Una lectura puede traer varios reportes: se recorren por su largo.
	 */
	private void lee(InputStream entrada, OutputStream salida, WiiMote wiiMote){
		byte[] buffer = new byte[256];
		try {
			int leidos;
			while((leidos = entrada.read(buffer)) > 0){
				int off = 0, largo;
				// Stops at an unknown id or at a report cut short, and the rest of that read is
				// dropped, not carried into the next read.
				while(off+1 < leidos && (largo = largoReporte(buffer[off+1])) > 0 && off+largo <= leidos){
					// After a status report (0x20) the Wiimote needs the reporting mode sent
					// again, or it stops sending 0x32. Acknowledgements (0x22) carry no buttons.
					if(buffer[off+1] == 0x20)
						salida.write(MODO_REPORTE);
					else if(buffer[off+1] != 0x22)
						wiiMote.leeReporte(buffer, off, largo);
					off += largo;
				}
			}
		} catch (IOException e) {
			// Se cayó el enlace, o lo cerró para()
		}
		// After para() the closed link is not reported as a disconnect.
		if(!parado){
			wiiMote.setConnected(false);
			h.post(new Runnable(){
				@Override
				public void run() {
					// disconnectListener must be set before the link drops.
					disconnectListener.onDisconnect();
				}
			});
		}
	}

	/** Largo de cada reporte que llega (con el 0xA1), o 0 si no se conoce */
	private static int largoReporte(byte id){
		// Lengths count the 0xA1 and the id. For 0x32: 1 + 1 + 2 button bytes + 8 extension bytes
		// = 12.
		switch(id){
		case 0x20: return 8;
		case 0x22: return 6;
		case 0x30: return 4;
		case 0x32: return 12;
		default: return 0;
		}
	}

	private static void escribeRegistro(OutputStream salida, int direccion, int valor) throws IOException {
		// Report 0x16 always carries 16 data bytes: 1 + 1 + 1 + 3 address + 1 size + 16 = 23.
		byte[] reporte = new byte[23];
		reporte[0] = (byte) 0xA2;
		reporte[1] = 0x16;
		// 0x04 addresses the control registers, not the EEPROM.
		reporte[2] = 0x04;
		// The address is 24 bits, big-endian: 0xA400F0 gives A4 00 F0.
		reporte[3] = (byte) (direccion >> 16);
		reporte[4] = (byte) (direccion >> 8);
		reporte[5] = (byte) direccion;
		reporte[6] = 1;
		reporte[7] = (byte) valor;
		salida.write(reporte);
	}

	/**
	 * Deja de leer y cierra los canales; se puede llamar otra vez o sin conexión.
	 */
	public void para() throws IOException {
		// Set before closing, so lee() sees it when its read fails.
		parado = true;
		if(datos != null)
			datos.close();
		if(control != null)
			control.close();
	}
}
