/*
 * Holds one service chosen for a reservation. The id is fixed when it is built, while duration and
 * price can be changed through their setters, so a -1 price can later be replaced by a custom one.
 */
package common;

/**
 * One service chosen for a reservation: the service id, its duration in minutes and the price
 * charged for it. A price of -1 means no custom price, so the service's own price applies.
 */
public class SelectedService {

    private final long id;
    private int duration;
    private double price;

    public SelectedService(long id, int duration, double price) {
        this.id = id;
        this.duration = duration;
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
