/*
 * Holder for a medical center's id, name and free-subscription flag.
 */
package ro.calmevan.wistim.data_model;

public class MedicalCenter {
    public long id;
    public String name;
    public boolean offersFreeSubscription;

    public MedicalCenter() {
    }

    public MedicalCenter(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
