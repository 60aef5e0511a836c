package com.dratefen.app.azulao;

/**
 * How a network lays out the ad view that it attaches; the stand-in networks read nothing from it.
 */
final class AdViewConfig {
}
