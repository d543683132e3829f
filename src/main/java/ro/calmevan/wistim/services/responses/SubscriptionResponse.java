/*
 * Wraps the Subscription list Gson reads from "subscription"; getSubscriptions returns that list
 * as is, or null if the key is absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Subscription;

public class SubscriptionResponse {
    @SerializedName("subscription")
    private List<Subscription> subscriptions;

    public List<Subscription> getSubscriptions(){
        return subscriptions;
    }
}
