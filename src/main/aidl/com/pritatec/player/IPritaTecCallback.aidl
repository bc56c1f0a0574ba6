package com.pritatec.player;

import com.pritatec.player.PlayerUpdate;

interface IPritaTecCallback {
    void onUpdate(in PlayerUpdate info);
}
