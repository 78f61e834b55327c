/*
 * A group record written to Firestore and passed between screens as a Serializable intent extra: a
 * name, member ids and a document id.
 */
package privatro.mileagetracker;

import java.io.Serializable;
import java.util.ArrayList;

class GroupDataSet implements Serializable {
    private String groupName = "";
    public ArrayList<String> userIds;
    /**
     * Neither constructor sets this. The Drives and Fills paths are built from it, so it must be
     * filled by setDocumentId first.
     */
    private String documentId;
    public GroupDataSet()
    {

    }
    GroupDataSet(String groupName, ArrayList<String> userIds)
    {
        this.groupName = groupName;
        this.userIds = userIds;
    }
    public ArrayList<String> getUserIds(){ return userIds;}
    public String getGroupName() {return groupName;}
    public void setDocumentId(String documentId) { this.documentId = documentId; }
    public String getDocumentId() {return this.documentId; }
}
