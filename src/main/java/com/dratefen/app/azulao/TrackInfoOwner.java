package com.dratefen.app.azulao;

/**
 * What a TrackInfo is made by.
 */
interface TrackInfoOwner {
}
