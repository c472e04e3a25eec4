package com.ralrino.record;

import com.skype.Skype;
import com.skype.SkypeException;

public class SkypeStatusChecker extends Thread {
    private volatile boolean running = false;

    /**
     * The constructor starts the check thread at once.
     */
    public SkypeStatusChecker() {
        start();
    }

    /**
     * Polls 20 times at 500 ms, up to 10 seconds. Returns false if the check has not reported
     * running by then, or at once when the caller is interrupted, keeping its interrupt.
     */
    public static boolean isSkypeRunning() {
        boolean running = false;
        SkypeStatusChecker checker = new SkypeStatusChecker();
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            running = checker.isRunning();
            if (running) {
                break;
            }
        }
        checker.close();
        return running;
    }

    public void run() {
        try {
            running = Skype.isRunning();
        } catch (SkypeException e) {
        }
    }

    public void close() {
        if (this.isAlive()) {
            this.interrupt();
            try {
                this.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public boolean isRunning() {
        return running;
    }
}
