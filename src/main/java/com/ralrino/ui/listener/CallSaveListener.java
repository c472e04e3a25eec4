/*
 * Declares a single callback that hands a Call to its implementer for saving.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface CallSaveListener {

	void save(Call call);
}
