package clocks;

// ============================
// Timer
// ============================
// Runs the two chess clocks on its own thread (new Thread(timer)).
// The active player's clock loses one second for every second
// that passes, and stops at zero.
// Only one counting loop runs at a time: starting the timer again
// while it is already counting does nothing, so repeated START
// messages cannot make the clocks run faster.

public class Timer implements Runnable {
    private final PlayerModel leftPlayer;
    private final PlayerModel rightPlayer;

    private final Object lock = new Object();
    private boolean loopRunning;    // guarded by lock
    private boolean stopRequested;  // guarded by lock
    private long lastCharged;       // guarded by lock: when time was last taken off
    private long leftRemainderMs;   // guarded by lock: part of a second already used
    private long rightRemainderMs;  // guarded by lock

    // time1 and time2 are the controller's display strings; they are not used here
    public Timer(PlayerModel left, PlayerModel right, String time1, String time2) {
        this.leftPlayer = left;
        this.rightPlayer = right;
    }

    public PlayerModel getLeftPlayer() {
        return leftPlayer;
    }

    public PlayerModel getRightPlayer() {
        return rightPlayer;
    }

    // Ends the counting loop
    public void stopTimers() {
        synchronized (lock) {
            if (loopRunning) {
                // Bill the active clock up to now before stopping, so the part second since the
                // last tick is kept. Skipped when no loop runs, because lastCharged is then stale.
                chargeElapsed(System.currentTimeMillis());
            }
            stopRequested = true;
            lock.notifyAll();
        }
    }

    // Stops one player's clock and starts the other's
    public void switchPlayers() {
        synchronized (lock) {
            if (loopRunning) {
                // Charge the outgoing player up to this moment first; otherwise that time would be
                // taken from the player who becomes active.
                chargeElapsed(System.currentTimeMillis());
            }
            boolean leftWasActive = leftPlayer.isActive();
            leftPlayer.setActive(!leftWasActive);
            rightPlayer.setActive(leftWasActive);
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (loopRunning) {
                // Already counting: a new start only cancels a stop that has not taken effect yet
                stopRequested = false;
                return;
            }
            loopRunning = true;
            stopRequested = false;
            // Counting starts from now, so time before the start is never charged.
            lastCharged = System.currentTimeMillis();
        }
        try {
            synchronized (lock) {
                while (!stopRequested) {
                    chargeElapsed(System.currentTimeMillis());
                    // Woken early by notifyAll from a stop or switch; otherwise sleeps until the
                    // active clock's next whole second.
                    lock.wait(msToNextSecond());
                }
                loopRunning = false; // under the same lock as the stop, so a later start runs a new loop
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                loopRunning = false;
            }
        }
    }

    // Takes the time since the last charge off the active clock(s)
    private void chargeElapsed(long now) {
        // Clamped so a wall clock that steps back never adds time.
        long delta = Math.max(0L, now - lastCharged);
        lastCharged = now;
        if (leftPlayer.isActive()) {
            leftRemainderMs = charge(leftPlayer, leftRemainderMs + delta);
        }
        if (rightPlayer.isActive()) {
            rightRemainderMs = charge(rightPlayer, rightRemainderMs + delta);
        }
    }

    // Removes the whole seconds in ms from the player; returns the part second left over
    private static long charge(PlayerModel player, long ms) {
        // Example: 2350 ms takes 2 seconds off and returns 350. The cap keeps the int cast from
        // overflowing.
        int seconds = (int) Math.min(Integer.MAX_VALUE, ms / 1000L);
        if (seconds > 0) {
            player.setTimeLeft(player.getTimeLeft() - seconds);
        }
        return player.getTimeLeft() == 0 ? 0L : ms % 1000L;
    }

    private long msToNextSecond() {
        long remainder = leftPlayer.isActive() ? leftRemainderMs
                       : rightPlayer.isActive() ? rightRemainderMs : 0L;
        // Example: a 350 ms remainder waits 650 ms. The floor of 1 matters because wait(0) waits
        // with no timeout.
        return Math.max(1L, 1000L - remainder);
    }
}
