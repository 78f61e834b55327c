package privatro.mileagetracker;

/**
 * One email to send, stored as a document of the "EmailRequest" collection.
 */
class EmailRequest {
    private String subject;
    private String body;
    private String to;

    EmailRequest(String subject, String body, String to) {
        this.subject = subject;
        this.body = body;
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTo() {
        return to;
    }
}
