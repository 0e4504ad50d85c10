/*
 * When run, calls reset and then refresh on the target held by the given ControllerHolder, in that
 * order.
 */
package com.mivorio.dev137436.app223365;

final class RefreshRunnable implements Runnable {
    final ControllerHolder controller;

    RefreshRunnable(ControllerHolder ch) {
        this.controller = ch;
    }

    @Override
    public final void run() {
        controller.target.reset();
        controller.target.refresh();
    }
}
