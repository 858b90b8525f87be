package tw.com.norvato;

import java.security.cert.X509CRLEntry;
import java.util.Date;

/**
 * 廢止記錄
 */
public class RevokedRecord {

    private final X509CRLEntry entry;

    RevokedRecord(X509CRLEntry entry) {
        this.entry = entry;
    }

    public Date getRevokedDate() {
        return entry.getRevocationDate();
    }

    /** the reason code name (e.g. KEY_COMPROMISE), "" when the CRL gives none */
    public String getReason() {
        return entry.getRevocationReason() == null ? "" : entry.getRevocationReason().name();
    }
}
