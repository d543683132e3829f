package ro.calmevan.wistim.data_model;

/**
 * Has no fields of its own.
 */
public class SubscriptionConfirmation {
}
