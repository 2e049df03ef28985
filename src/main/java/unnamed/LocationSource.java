package unnamed;

public final class LocationSource implements Runnable {

    private Coordinate head;
    public Coordinate current;

    public int remaining;

    public final boolean daemon;

    /**
     * 99999 marks nothing remaining. Only values below it count.
     */
    public final boolean hasRemaining() {
        return remaining < 99999;
    }


    public LocationSource(boolean daemon) {

        this.daemon = daemon;

        head = new Coordinate(0, 0);
        current = head;

        System.currentTimeMillis();
        remaining = 99999;

        new Thread(this).start();
    }

    public final void run() {
    }
}
