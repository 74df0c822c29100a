/*
 * Helper for tests that walk a dialog's decor view to reach widgets it built in code.
 */
package com.lorlelin.boardtabla;

import android.view.View;
import android.view.ViewGroup;

/** Finds the views that dialogs build in code, without ids. */
final class Views {
	private Views() {
	}

	/** The first view of the type in the tree, depth first. */
	static <T extends View> T find(View v, Class<T> type) {
		// The root itself counts, so a match at the top wins over its children; null means no view
		// of that type anywhere.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
