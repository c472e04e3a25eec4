/*
 * Receives the row's call when a table's edit button is pressed.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface EditListener {
    void edit(Call call);
}
