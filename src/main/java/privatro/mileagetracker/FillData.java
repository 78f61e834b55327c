package privatro.mileagetracker;

/**
 * A fuel fill paid by one user, stored under GroupDataSets/<id>/Fills. Only fill documents carry
 * a "cost" field.
 */
class FillData {
    private String userId;
    private String date;
    private float cost;
    private boolean active;

    /**
     * The empty constructor is what Firestore's object mapping uses.
     */
    FillData() {
    }

    FillData(String userId, String date, float cost, boolean active) {
        this.userId = userId;
        this.date = date;
        this.cost = cost;
        this.active = active;
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public float getCost() {
        return cost;
    }

    public boolean isActive() {
        return active;
    }
}
