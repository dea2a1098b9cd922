package com.ox.player.exo.player;

import android.content.Context;

/** Makes the engine that a video view plays on. */
public abstract class PlayerFactory {
    public abstract AbstractPlayer createPlayer(Context context);
}
