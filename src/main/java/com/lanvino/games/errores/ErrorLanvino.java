package com.lanvino.games.errores;

/**
 * Error de la app; getNumError() es el recurso de texto que lo explica.
 */
public class ErrorLanvino extends Exception {
	private final int numError;

	/**
	 * numError is a string resource id, as every caller passes an R.string value.
	 */
	public ErrorLanvino(int numError){
		super("Error " + numError);
		this.numError = numError;
	}

	public int getNumError(){
		return numError;
	}
}
