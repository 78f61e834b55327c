/*
 * Holds one drive's record: odometer readings at its start and end, its date, the driver's user
 * id, the users sharing it, and its joint, active and business flags. The empty constructor leaves
 * every field at its default of zero, false or null, while the full constructor sets all but the
 * document id.
 */
package privatro.mileagetracker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One drive, stored under GroupDataSets/<id>/Drives. A shared (joint) drive lists the other users
 * in it; a business drive is charged apart from the driver's own share.
 */
class DriveData implements Serializable {
    private float startKM;
    private float endKM;
    private String date;
    private String userId;
    private ArrayList<String> usersInDrive;
    private boolean jointDrive;
    private boolean active;
    private boolean business;
    /**
     * Neither constructor sets this, so it stays null until setDocumentId is called.
     */
    private String documentId;

    DriveData() {
    }

    DriveData(float startKM, float endKM, String date, String userId, ArrayList<String> usersInDrive,
              boolean jointDrive, boolean active, boolean business) {
        this.startKM = startKM;
        this.endKM = endKM;
        this.date = date;
        this.userId = userId;
        // Keeps the caller's list itself rather than a copy, so later changes to that list also
        // show through getUsersInDrive.
        this.usersInDrive = usersInDrive;
        this.jointDrive = jointDrive;
        this.active = active;
        this.business = business;
    }

    public float getStartKM() {
        return startKM;
    }

    public void setStartKM(float startKM) {
        this.startKM = startKM;
    }

    public float getEndKM() {
        return endKM;
    }

    public void setEndKM(float endKM) {
        this.endKM = endKM;
    }

    public String getDate() {
        return date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ArrayList<String> getUsersInDrive() {
        return usersInDrive;
    }

    public boolean isJointDrive() {
        return jointDrive;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBusiness() {
        return business;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }
}
