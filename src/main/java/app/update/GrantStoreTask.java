package app.update;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a new upload grant, or resumes a pending report that has no error.
 */
public final class GrantStoreTask implements Task {
    public final WifiDiagnostic owner;
    public final String reportId;
    public final String token;
    public final long expiresAt;
    public GrantStoreTask(WifiDiagnostic owner,String reportId,String token,long expiresAt){this.owner=owner;this.reportId=reportId;this.token=token;this.expiresAt=expiresAt;}
    @Override public void run() throws InterruptedException, JSONException {
        // A pending report without an error resumes delivery instead of taking the new grant.
        if(owner.pendingReport!=null&&owner.pendingReport.optString("error").isEmpty()){owner.publishStatus(true);return;}
        // The grant is accepted only if reportId matches uuidPattern, token matches sha256Pattern,
        // and expiresAt is ahead. Anything else ends in "invalid_grant".
        if(WifiDiagnostic.uuidPattern.matcher(reportId).matches()&&WifiDiagnostic.sha256Pattern.matcher(token).matches()&&expiresAt>System.currentTimeMillis()){
            // An errored pending report is copied with the new id and its error removed. Without
            // one, a fresh report starts at phase "baseline" with no probes.
            long now=System.currentTimeMillis();JSONObject p;if(owner.pendingReport!=null){p=new JSONObject(owner.pendingReport.toString());p.getJSONObject("report").put("id",reportId);p.remove("error");}else{JSONObject report=new JSONObject().put("version",1).put("server",9310).put("id",reportId).put("startedAt",now).put("androidApi",Build.VERSION.SDK_INT).put("probes",new JSONArray());p=new JSONObject().put("version",1).put("report",report).put("phase","baseline");}
            // The backoff is reset and delivery advances only after savePending succeeds.
            p.put("token",token).put("grantStoredAt",now);if(owner.savePending(p)){owner.nextUploadAt=0;owner.retryDelaySec=2;owner.advance();}
            return;
        }
        owner.setStatus("error","invalid_grant");
    }
}
