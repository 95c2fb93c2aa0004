/*
 * Quick Settings tile that shows and flips Local 03 for the active account, like the top-bar toggle.
 */
package com.belvonia.gvisrael;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class Local03Tile extends TileService {
    @Override public void onStartListening() {
        show();
    }

    @Override public void onClick() {
        int acc = Prefs.active(this);
        Prefs.setLocal03(this, acc, !Prefs.local03(this, acc));
        show();
    }

    private void show() {
        Tile t = getQsTile();
        if (t == null) return;
        t.setState(Prefs.local03(this, Prefs.active(this)) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.updateTile();
    }
}
