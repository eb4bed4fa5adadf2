// Stand-in for the maker's SDK base MIDlet (com.ea.sdk.SDKMIDlet), which cannot be had.
// It holds only the members the game calls, under the names the game calls them.
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
	public static SDKMIDlet a;
	public boolean a_3;
	public long a_4;

	public void a() {
		a_3 = false;
	}

	public void b() {
		a_3 = true;
	}

	public static String a(String key) {
		return a.getAppProperty(key);
	}

	public static void c() {
		a.notifyDestroyed();
		a = null;
	}
}
