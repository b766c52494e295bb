/*
 * Runs on a background thread that moves a progress dialog from 0 to 99, one step about every 50
 * ms (roughly five seconds), then dismisses it; the constructor just stores its arguments.
 */
package ixbedor.net.photoquiz;

import android.app.ProgressDialog;
import android.widget.ProgressBar;

class WorkThread extends Thread {

    public enum Mode {SEARCH, LOAD};

    private FileHandler myFhand;

    private String myFilesDir;

    private ProgressDialog myProgress;

    private ProgressBar myCircle;

    private Mode myMode;

    private Stack myStack;

    public static Object lock1 = new Object();

    WorkThread(ProgressDialog progDial, FileHandler fhand,
               String filesDir, Stack stack,
               ProgressBar circle, Mode mode) {
        myProgress  = progDial;
        myFhand    = fhand;
        myFilesDir = filesDir;
        myStack    = stack;
        myCircle   = circle;
        myMode     = mode;
    }

    @Override
    public void run() {

        // Progress is set to i after each sleep, so the last value shown is 99.
        for(int i=0; i<100; i++) {

            try {
                Thread.sleep(50);
            } catch(InterruptedException ex) {
                // An interrupt only prints its trace; the loop keeps going.
                ex.printStackTrace();
            }

            myProgress.setProgress(i);
        }

        myProgress.dismiss();
    }
}
