package clocks;

// ============================
// ClockController
// ============================
// Demonstrates
// 1. Chess clock timers

// This class controls the two chess clock timers
// It is completely independent of the Chess board and/or animations

public class ClockController 	{
    private Timer timer;

    private long dStartTime;

    private String time1 = "";
    private String time2 = "";
    
    
    // Utility functions
    
    public String getTime1()    {
        // Call initialize first, since until then timer is null and these getters throw
        // NullPointerException.
        return timer.getLeftPlayer().getFormattedTime();
    }
    
    public String getTime2()    {
        return timer.getRightPlayer().getFormattedTime();
    }
    
    public long getStartTime() {
        return dStartTime;
    }
    
    public int getTimeLeft1() {
        return timer.getLeftPlayer().getTimeLeft();
    }
    
    public int getTimeLeft2() {
        return timer.getRightPlayer().getTimeLeft();
    }

    // Setup the timer using the start times of both players
    private void setTimer(int iTimer1Start, int iTimer2Start)   {

        // The left timer is white and the right is black. Calling initialize again replaces both
        // players and their times.
        timer = new Timer(
                new PlayerModel(iTimer1Start, "white", true),
                new PlayerModel(iTimer2Start,"black", false), 
                time1, time2);
    }

    public void initialize(int mins, int iTimer1Start, int iTimer2Start)
    {
        setTimer( iTimer1Start, iTimer2Start);

        timer.getLeftPlayer().getFormattedTime();
        timer.getRightPlayer().getFormattedTime();
        // Recorded in wall-clock milliseconds when the timers are set up, not when startTimers
        // runs.
        dStartTime = System.currentTimeMillis();

    }

    // Starts the timers on a new thread; returns false if they were never set up
    public Boolean startTimers() {
        if (timer == null) {
            return false;
        }
        // Every call starts another thread running the same timer, and nothing here stops a thread
        // started earlier.
        Thread th = new Thread(timer);
        th.start();
        return true;
    }
    // Stops both timers
    public void stopTimers()  { timer.stopTimers(); }

    // Swaps the players between the two timers
    public void switchSides()    { timer.switchPlayers();}

    // Sets the remaining time of both timers
    public void updateTimers(int iTimer1, int iTimer2)
    {
        // The first value goes to the left timer and the second to the right.
        timer.getLeftPlayer().setTimeLeft(iTimer1);
        timer.getRightPlayer().setTimeLeft(iTimer2);
    }
    
    
}
