// Stand-in for the Runnable that n.l() posts to its looper. Its caller shows only that it is
// built on the handler; what the vendor's one does is not known, so it runs without effect.
package com.xiaomi.market.sdk;

class o implements Runnable {

    final n aS;

    o(n handler) {
        this.aS = handler;
    }

    @Override
    public void run() {
    }
}
