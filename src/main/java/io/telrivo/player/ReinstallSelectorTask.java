/*
 * Runnable that reinstalls the proxy selector on ProxyRouter.
 */
package io.telrivo.player;

public final class ReinstallSelectorTask implements Runnable {
    public final int mode;

    public ReinstallSelectorTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        // Both branches make the same call, so mode does not change the outcome.
        switch (mode) {
            case 0:
                ProxyRouter.INSTANCE.reinstallSelector();
                return;
            default:
                ProxyRouter.INSTANCE.reinstallSelector();
                return;
        }
    }
}
