/*
 * Four callbacks, in show and dismiss pairs, each passed the snackbar concerned.
 */
package com.linecorp.selfiecon.widget.snackbar.listeners;

import com.linecorp.selfiecon.widget.snackbar.Snackbar;

public interface EventListener {

    public void onShow(Snackbar snackbar);

    public void onShown(Snackbar snackbar);

    public void onDismiss(Snackbar snackbar);

    public void onDismissed(Snackbar snackbar);

}
