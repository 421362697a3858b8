package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's AdRequest (not the real library): only what the app calls.
 */
public class AdRequest {
	public static class Builder {
		public AdRequest build(){
			return new AdRequest();
		}
	}
}
