/*
 * Empty final class that declares no fields or methods and holds no state.
 */
package com.dratefen.app.azulao;

final class SwitchMapHolder {
}
