// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.state;

import java.util.ArrayList;
import java.util.Collection;

public class C3DBookmarks {
	private final Collection<Bookmark> all = new ArrayList<Bookmark>();

	public Collection<Bookmark> getAll() {
		return all;
	}

	public static class Bookmark extends C3DCameraState {
		public Bookmark(String name, boolean perspective, double[] translateWC, double[] poiWC, double angleOfView) {
			super(name, perspective, translateWC, poiWC, angleOfView);
		}
	}
}
