/*
 * Receives the row's call when a table's delete button is pressed.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface DeleteListener {
    void delete(Call call);
}
