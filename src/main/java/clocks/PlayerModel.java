package clocks;

// ============================
// PlayerModel
// ============================
// One side of the chess clock: the time left in seconds,
// the colour, and whether this clock is the one running.
// Read by the render thread while the Timer thread counts down.

public class PlayerModel {
    private volatile int timeLeft;
    private final String colour;
    private volatile boolean active;

    public PlayerModel(int timeLeft, String colour, boolean active) {
        this.timeLeft = Math.max(0, timeLeft);
        this.colour = colour;
        this.active = active;
    }

    // Time left as m:ss, or h:mm:ss from one hour up
    public String getFormattedTime() {
        int t = timeLeft;
        int hours = t / 3600;
        int mins = (t % 3600) / 60;
        int secs = t % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, mins, secs);
        }
        return String.format("%02d:%02d", mins, secs);
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    // Never below zero
    public void setTimeLeft(int timeLeft) {
        this.timeLeft = Math.max(0, timeLeft);
    }

    public String getColour() {
        return colour;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
