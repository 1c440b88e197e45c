package com.obnenex.mcruanzinho;

/**
 * How podcasts are played.
 */
public enum PlayerType {
    STREAM
}
