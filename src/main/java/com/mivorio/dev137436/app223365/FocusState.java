package com.mivorio.dev137436.app223365;

/**
 * Whether AudioService holds the audio focus.
 */
enum FocusState
{
	NoFocus, Focused
}
