package com.mivorio.dev137436.app223365;

/**
 * Holds the controller that a RefreshRunnable resets and refreshes.
 */
final class ControllerHolder {
    Controller target;

    interface Controller {
        void reset();

        void refresh();
    }
}
