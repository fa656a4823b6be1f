/*
 * Callbacks that NotifyDialogFragment makes when its positive or negative button is tapped.
 */
package jp.wellavio.info;

import java.util.EventListener;

public interface NotifyDialogFragmentListener extends EventListener {

	void doPositiveClick();
	void doNegativeClick();
}
