/*
 * Schedules a single delayed message to the static matrixHandler on the thread that created this
 * object. Each start posts one run, so repetition comes only from the receiver calling
 * startPeriodicTask again. updatePeriodicTask cancels pending runs before scheduling, which leaves
 * exactly one pending. While matrixHandler is null, runs happen but send nothing.
 */
package ixbedor.net.photoquiz;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class PeriodicTask
{
    /**
     * A Handler built with no arguments uses the Looper of the constructing thread, so run
     * executes on that thread.
     */
    private Handler handler =  new Handler();
    private long timeDelayPT = 1000;
    /**
     * Static, so every PeriodicTask instance shares the same receiver.
     */
    public static Handler matrixHandler;

    private Runnable runnablePT = new Runnable()
    {
        @Override
        public void run()
        {
            FileHandler.logEntry("run");
            if(matrixHandler != null) {
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = 2;
                matrixHandler.sendMessage(msg);
            }
        }   //run
    };  //runnablePT

    //---------------------------------------------------------------------------

    public void updatePeriodicTask(long tperiod) throws IOException
    {
        FileHandler.logEntry("updatePeriodicTask, tperiod = "+tperiod);
        // removeCallbacks drops every pending post of runnablePT, so after the restart exactly one
        // run is pending.
        stopPeriodicTask();
        startPeriodicTask(tperiod);
    }
    
    //---------------------------------------------------------------------------

    public void startPeriodicTask(long tperiod) throws IllegalStateException, IOException
    {
        FileHandler.logEntry("startPeriodicTask; tperiod = "+tperiod);
        this.timeDelayPT = tperiod;
        // Posts one run; calling start twice without a stop leaves two runs pending.
        handler.postDelayed(runnablePT, timeDelayPT);
    }   //startPeriodicTask

    //---------------------------------------------------------------------------

    public void stopPeriodicTask()
    {
        FileHandler.logEntry("stopPeriodicTask");
        handler.removeCallbacks(runnablePT);
    }   //stopPeriodicTask

    //---------------------------------------------------------------------------

}   //PeriodicTask

//-------------------------------------------------------------------------------
//-------------------------------------------------------------------------------
