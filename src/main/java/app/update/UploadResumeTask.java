/*
 * Worker task whose mode picks how WifiDiagnostic resumes: 0 republishes status, 1 also advances,
 * and other modes restore state from prefs.
 */
package app.update;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadResumeTask implements Task {
    public final int mode; public final WifiDiagnostic owner;
    public UploadResumeTask(WifiDiagnostic o,int m){mode=m;owner=o;}
    @Override public void run() throws InterruptedException, JSONException { switch(mode){ case 0: owner.publishStatus(true); return;
 case 1: { owner.publishStatus(true); owner.advance(); return; }
 // A pending report that holds an error becomes error status without advancing; with no pending
 // report, status is idle, or uploaded once a last id exists.
 default: { owner.reportId=owner.prefs.getString("last_uploaded_id","");String raw=owner.prefs.getString("pending","");if(!raw.isEmpty()){owner.pendingReport=new JSONObject(raw);if(!owner.pendingReport.optString("error").isEmpty())owner.setStatus("error",owner.pendingReport.optString("error"));else owner.advance();}else owner.setStatus(owner.reportId.isEmpty()?"idle":"uploaded",""); return; }
 }
}
}
