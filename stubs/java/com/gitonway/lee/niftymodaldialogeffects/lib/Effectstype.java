/*
 * Stand-in for NiftyDialogEffects' Effectstype, written from the app's callers: the dialog
 * effects the app names. The stand-in dialog stores the effect and shows without it.
 */
package com.gitonway.lee.niftymodaldialogeffects.lib;

public enum Effectstype {
    Fadein
}
