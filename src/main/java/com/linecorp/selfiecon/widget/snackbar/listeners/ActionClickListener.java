/*
 * Callback that receives the snackbar whose action was clicked.
 */
package com.linecorp.selfiecon.widget.snackbar.listeners;

import com.linecorp.selfiecon.widget.snackbar.Snackbar;

public interface ActionClickListener {

    public void onActionClicked(Snackbar snackbar);

}
