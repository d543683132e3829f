/*
 * Plain holder for a subscription plan's price, period and description, with public fields and no
 * logic.
 */
package ro.calmevan.wistim.data_model;

public class SubscriptionPlan {
    public long id;
    public boolean recurring;
    public boolean active;
    public double price;
    public double promoPrice;
    public int period;
    public String name;
    public String description;

}
