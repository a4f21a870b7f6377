/*
 * Exposes the inherited NativeGameActivity behaviour under this class name, adding nothing.
 */
package com.galrebex

class NativeGameScreen : NativeGameActivity()
