package privatro.mileagetracker;

import java.io.Serializable;

/**
 * This class is the item for a user to keep track of thier display name and preffered units into the users
 * colleciton of the firestore
 */

class UserData implements Serializable {

    /**
     * These unit codes are stored in preferedUnit and shown directly in labels. SignUp's default
     * "Km" matches KILOMETERS.
     */
    public static final String KILOMETERS = "Km";
    public static final String MILES = "Mi";

    private String displayName;
    private String preferedUnit;

    /**
     * ViewDrive's toObject(UserData.class) needs this no-argument constructor and the setters
     * below to build instances.
     */
    UserData (){

    }

    UserData(String name, String perfUnit){
        displayName = name;
        preferedUnit = perfUnit;
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPreferedUnit() {
        return preferedUnit;
    }

    public void setPreferedUnit(String preferedUnit) {
        this.preferedUnit = preferedUnit;
    }
}
