/*
 * Holds the four text parts of a crash report; having setters only, it is read by serializing the
 * object, as the HTTP exception handler does with Gson.
 */
package de.rendavia.ticketkauf.exceptionhandler;

public class CrashReport {

    protected String reportHeadline;

    protected String report;
    protected String userMessage;
    protected String userMail;

    public void setReportHeadline(String reportHeadline) {
        this.reportHeadline = reportHeadline;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public void setUserMail(String userMail) {
        this.userMail = userMail;
    }
}
