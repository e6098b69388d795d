package com.welrovel.zhixia.backend;

/** Tests only: the stand-in answers nothing while the step runs, and answers what it was asked after it. */
public final class Held {
    private Held() {}

    public static void during(BackendStub stub, Runnable step) {
        synchronized (stub.shop) {
            step.run();
        }
    }
}
