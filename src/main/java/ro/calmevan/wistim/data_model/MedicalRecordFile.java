package ro.calmevan.wistim.data_model;

import java.util.Date;

import ro.calmevan.wistim.utils.Paths;

/**
 * The device's record of one file of the patient's binder (classeur). ServerMedicalRecordFile is
 * the server's view; this one also tracks what happened on the device: whether the file was added
 * here, uploaded, downloaded, or deleted on either side. The id is the local row id, given by
 * MedicalRecordFileDS.insert; the server id stays null until the file is known to the server.
 */
public class MedicalRecordFile {
    /**
     * Stays 0 until MedicalRecordFileDS.insert succeeds. Because equals compares only this id, two
     * records not yet inserted are equal.
     */
    private long id;
    private Long serverId;
    private long profileId;
    private int categoryId;
    private String label;
    private String name;
    /**
     * Set only for a file added on this device, which is what isLocal reports.
     */
    private Date addedOn;
    private Date syncedOn;
    private Date downloadedOn;
    private Date deletedOnClientOn;
    private Date deletedOnServerOn;
    /**
     * Starts at now, because the add-file dialog shows and edits it before the user picks a date.
     */
    private Date examDate = new Date();

    public MedicalRecordFile() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    /**
     * The FileCategory index.
     */
    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The file's path relative to the app's files folder, e.g. "/profile/files/42/x.jpg".
     */
    public String getPath() {
        // Follows profileId and name, so the path changes when an upload replaces the name with
        // the server's.
        return String.format(Paths.MEDICAL_RECORD_FILE, profileId, name);
    }

    public Date getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(Date addedOn) {
        this.addedOn = addedOn;
    }

    public Date getSyncedOn() {
        return syncedOn;
    }

    public void setSyncedOn(Date syncedOn) {
        this.syncedOn = syncedOn;
    }

    public Date getDownloadedOn() {
        return downloadedOn;
    }

    public void setDownloadedOn(Date downloadedOn) {
        this.downloadedOn = downloadedOn;
    }

    public Date getDeletedOnClientOn() {
        return deletedOnClientOn;
    }

    public void setDeletedOnClientOn(Date deletedOnClientOn) {
        this.deletedOnClientOn = deletedOnClientOn;
    }

    public Date getDeletedOnServerOn() {
        return deletedOnServerOn;
    }

    public void setDeletedOnServerOn(Date deletedOnServerOn) {
        this.deletedOnServerOn = deletedOnServerOn;
    }

    public Date getExamDate() {
        return examDate;
    }

    /**
     * Can be set to null: MedicalRecordFileDS.parse passes a NULL exam_date through, replacing the
     * default of now.
     */
    public void setExamDate(Date examDate) {
        this.examDate = examDate;
    }

    /**
     * True once the server knows the file, so getServerId is then never null.
     */
    public boolean isSynced() {
        return serverId != null;
    }

    /**
     * True for a file added on this device, whose content was written here and need not be
     * downloaded.
     */
    public boolean isLocal() {
        return addedOn != null;
    }

    /**
     * Set when the patient deletes the file; findByCategoryId and countByDay then leave the row
     * out.
     */
    public boolean isDeletedOnClient() {
        return deletedOnClientOn != null;
    }

    public boolean isDeletedOnServer() {
        return deletedOnServerOn != null;
    }

    /**
     * Records are the same file when they have the same local id, so a record reloaded from the
     * store is found in a list of older copies.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // record.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id == ((MedicalRecordFile) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals. Changing the id of a record held in a HashSet, or
        // used as a HashMap key, leaves it unfindable there.
        return Long.valueOf(id).hashCode();
    }
}
